package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.List;
import java.util.Set;

import tk.datastructure.Mention;

/**
 * A CRF over the tokens of one sentence: node i is token i of the sentence, and its states are
 * the node's domains ("NER::entity").
 */
public abstract class CRFGraph {

	protected List<CRFNode> nodes;
	protected SentenceContext sc;
	/** Sentence token index to the mentions covering that token; null for a token without any. */
	protected TIntObjectHashMap<Set<Mention>> position2PossibleMentions;
	protected ContextExtraction ce;
	protected boolean isTraining;
	/** Gold domain of each node, keyed by node index (setTargetDomains). */
	protected TIntObjectHashMap<String> targetDomains = new TIntObjectHashMap<String>();
	/** The document's normalized domain distribution, from the ContextExtraction. */
	protected TObjectDoubleHashMap<String> relatedDomains;

	public CRFGraph(List<CRFNode> nodes, SentenceContext sc, TIntObjectHashMap<Set<Mention>> position2PossibleMentions, ContextExtraction ce) {
		this.nodes = nodes;
		this.sc = sc;
		this.position2PossibleMentions = position2PossibleMentions;
		this.ce = ce;
		this.relatedDomains = ce.getRelatedDomains();
	}

	public List<CRFNode> getNodes() {
		return nodes;
	}

	/**
	 * Takes the whole document's gold domains keyed by the character offset of each token start
	 * and keeps, for every node, the one at its token's document offset (goldAt), keyed by node
	 * index as the subclass reads them.
	 */
	public void setTargetDomains(TIntObjectHashMap<String> offset2domain) {
		TIntObjectHashMap<String> res = new TIntObjectHashMap<String>();
		for (int i = 0; i < nodes.size(); i++) {
			CRFNode node = nodes.get(i);
			res.put(i, goldAt(offset2domain, node.getSentenceOffset() + node.getToken().getBeginIndex()));
		}
		this.targetDomains = res;
	}

	/**
	 * The gold domain at a document offset. A token that the tokenizer cut out of a longer corpus
	 * token has no key of its own and takes the domain at the nearest offset before it; a token
	 * before every key is "O::--NM--".
	 */
	static String goldAt(TIntObjectHashMap<String> offset2domain, int offset) {
		String domain = offset2domain.get(offset);
		if (domain != null)
			return domain;
		int best = -1;
		for (int key : offset2domain.keys()) {
			if (key <= offset && key > best)
				best = key;
		}
		return best == -1 ? "O::--NM--" : offset2domain.get(best);
	}

	public void setTrainingStatus(boolean isTraining) {
		this.isTraining = isTraining;
	}

	/** Sends the belief-propagation messages that the methods below read. */
	public abstract void buildAlphaBeta();

	/** Per node, the marginal probability of each domain; null if the partition is NaN. */
	public abstract List<TObjectDoubleHashMap<String>> marginalInference();

	/** Log-likelihood of the target domains. */
	public abstract double objectiveFunction();

	/** Empirical minus expected value of the feature. */
	public abstract double computeGradient(String feature);

	/** The partition function. */
	public abstract double computeZ();
}
