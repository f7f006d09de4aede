/*
 * Contract for the context kept around one mention. It covers token and linguistic feature arrays,
 * surface mentions, domains and chosen entity ids. It also covers surrounding Mention lists
 * grouped under int keys.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;
import java.util.Set;

import tk.datastructure.Mention;

public interface MentionLocalContext {
	public TokenFeature[] getFeatureTokenIds();
	public void setFeatureTokenIds(TokenFeature[] tokenFeature);
	
	public List<String> getMentions();
	public void setMentions(List<String> mentions);
	public Set<String> getDomains();
	public LingFeature[] getLinguisticFeatures();
	public void setLinguisticFeatures(LingFeature[] lingFeature);
	public void addDomain(String domain);
	public void addDomains(Set<String> domains);
	
	public int[] getChosenEntities();
	public void addAChosenEntity(int eId);
	public void addChosenEntities(TIntHashSet eIds);
	
	public void setSurroundingMentions(TIntObjectHashMap<List<Mention>> mentions);
	public TIntObjectHashMap<List<Mention>> getSurroundingMentions();
}
