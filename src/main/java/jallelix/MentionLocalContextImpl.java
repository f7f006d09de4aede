/*
 * MentionLocalContext that stores only the token features, linguistic features and
 * surrounding-mention map, keeping the caller's array and map references as given. The mention,
 * domain and chosen-entity methods hold nothing: getters return null, and setters and add methods
 * ignore their input.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import tk.datastructure.Mention;

public class MentionLocalContextImpl implements MentionLocalContext, Serializable {
	private static final long serialVersionUID = 3186615236734112919L;

	private TokenFeature[] tokenFeatures;
	private LingFeature[] lingFeatures;
	
	private TIntObjectHashMap<List<Mention>> allMentions;
	
	@Override
	public TokenFeature[] getFeatureTokenIds() {
		return this.tokenFeatures;
	}

	@Override
	public void setFeatureTokenIds(TokenFeature[] tokenFeature) {
		this.tokenFeatures = tokenFeature;
	}

	@Override
	public List<String> getMentions() {
		// Callers get null, not an empty list, so they must check before iterating.
		return null;
	}

	@Override
	public void setMentions(List<String> mentions) {

	}

	@Override
	public Set<String> getDomains() {
		return null;
	}

	@Override
	public LingFeature[] getLinguisticFeatures() {
		return lingFeatures;
	}

	@Override
	public void setLinguisticFeatures(LingFeature[] lingFeature) {
		this.lingFeatures = lingFeature;
	}

	@Override
	public void addDomain(String domain) {
		
	}

	@Override
	public void addDomains(Set<String> domains) {
		
	}

	@Override
	public int[] getChosenEntities() {
		// No ids are ever stored, so this stays null even after addAChosenEntity or
		// addChosenEntities.
		return null;
	}

	@Override
	public void addAChosenEntity(int eId) {
	
	}

	@Override
	public void addChosenEntities(TIntHashSet eIds) {
		
	}

	@Override
	public void setSurroundingMentions(TIntObjectHashMap<List<Mention>> allMentions) {
		this.allMentions = allMentions;
	}

	@Override
	public TIntObjectHashMap<List<Mention>> getSurroundingMentions() {
		return allMentions;
	}
}
