package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Tokens;

import tk.Settings;
import tk.calnovan.Utils;
import tk.calnovan.DataStore;
import tk.datastructure.Entity;

/**
 * Builds the sentence graphs of a text and holds what all graphs share: the feature weights and,
 * during training, the NER counts of each feature.
 */
public class GraphUtils {

	/**
	 * Feature name to weight. Training fills it as features are seen; buildDependencyGraph(text)
	 * loads it from Settings.FEATURE_FILE when it is still null.
	 */
	public static TObjectDoubleHashMap<String> feature2parameter;

	/** Feature name up to its last '$' to (NER type to count), filled during training. */
	public static Map<String, TObjectIntHashMap<String>> feature2NEcounter = new HashMap<String, TObjectIntHashMap<String>>();

	/** The NER types, "O" included. */
	public static String[] NERDomains = { "PERSON", "LOCATION", "ORGANIZATION", "MISC", "O" };

	private static final String NOT_A_MENTION = "O::--NM--";

	/** The graphs of a text for inference, with the trained weights. */
	public static List<CRFGraph> buildDependencyGraph(String text) {
		if (feature2parameter == null)
			loadFeatureFile();
		return buildDependencyGraph(text, false, null);
	}

	/**
	 * One graph per sentence of the text, in document order, and one node per token of the
	 * sentence, in token order, so the i-th node of the whole list is document token i. A node's
	 * states are "O::--NM--" and its token's candidates crossed with the NER types; for training,
	 * offset2Entities (gold domains keyed by document offset of each token start) adds each
	 * node's gold state if missing and becomes the graphs' targets. Parsed sentences get their
	 * dependency tree; the others, and any parse that is not one tree, a chain from the first
	 * token to the last.
	 */
	public static List<CRFGraph> buildDependencyGraph(String text, boolean isTraining, TIntObjectHashMap<String> offset2Entities) {
		List<CRFGraph> graphs = new ArrayList<CRFGraph>();
		ContextExtraction ce = new ContextExtraction(text);
		for (SentenceContext sc : ce.getSentenceContexts()) {
			Tokens tokens = sc.getTokens();
			if (tokens.size() == 0)
				continue;
			List<CRFNode> nodes = new ArrayList<CRFNode>();
			for (int i = 0; i < tokens.size(); i++) {
				Set<String> domains = domainsFor(sc.getEntityCandidates(i));
				if (offset2Entities != null) {
					String gold = CRFGraph.goldAt(offset2Entities, sc.getSentenceOffset() + tokens.getToken(i).getBeginIndex());
					if (!containsIgnoreCase(domains, gold))
						domains.add(gold);
				}
				nodes.add(new CRFNode(tokens.getToken(i), domains.toArray(new String[0]), sc.getSentenceOffset()));
			}
			DependencyCRFGraph graph = new DependencyCRFGraph(nodes, sc, sc.getTokenMentions(), ce);
			if (isTree(sc.getParsedTree(), tokens.size())) {
				graph.setParsedTree(sc.getParsedTree(), sc.getParsedGraph());
			} else {
				Map<Pair<Integer, Integer>, String> chain = new HashMap<Pair<Integer, Integer>, String>();
				boolean[][] chainGraph = new boolean[tokens.size()][tokens.size()];
				for (int i = 0; i + 1 < tokens.size(); i++) {
					chain.put(new Pair<Integer, Integer>(i, i + 1), "left");
					chainGraph[i][i + 1] = true;
				}
				graph.setParsedTree(chain, chainGraph);
			}
			graph.setTrainingStatus(isTraining);
			if (offset2Entities != null)
				graph.setTargetDomains(offset2Entities);
			graphs.add(graph);
		}
		return graphs;
	}

	/**
	 * "O::--NM--" first, then per candidate (by name): "T::--NME--" for every non-O type T when
	 * the candidate is --NME--, and "T::entity" for the entity's type, or for every non-O type
	 * when the knowledge base has none. --NM-- is the O state already.
	 */
	private static Set<String> domainsFor(Set<Entity> candidates) {
		Set<String> res = new LinkedHashSet<String>();
		res.add(NOT_A_MENTION);
		if (candidates == null)
			return res;
		Entity[] sorted = candidates.toArray(new Entity[0]);
		Arrays.sort(sorted, Comparator.comparing(Entity::getName).thenComparingInt(Entity::getId));
		for (Entity entity : sorted) {
			String name = entity.getName();
			if (name.equalsIgnoreCase("--NM--"))
				continue;
			String type = null;
			if (name.equalsIgnoreCase("--NME--"))
				name = "--NME--";
			else
				type = DataStore.getNETypeForEntity(entity.getId());
			for (String ner : NERDomains) {
				if (ner.equals("O"))
					continue;
				if (type == null || !isNERType(type) || type.equalsIgnoreCase(ner))
					res.add(ner + "::" + name);
			}
		}
		return res;
	}

	private static boolean isNERType(String type) {
		for (String ner : NERDomains) {
			if (ner.equalsIgnoreCase(type) && !ner.equals("O"))
				return true;
		}
		return false;
	}

	private static boolean containsIgnoreCase(Set<String> domains, String domain) {
		for (String d : domains) {
			if (d.equalsIgnoreCase(domain))
				return true;
		}
		return false;
	}

	/**
	 * True when the (governor, dependent) edges make one tree over the n tokens: every token but
	 * one has exactly one head, and following heads from any token reaches that root.
	 */
	private static boolean isTree(Map<Pair<Integer, Integer>, String> edges, int n) {
		if (edges == null || edges.size() != n - 1)
			return false;
		int[] head = new int[n];
		Arrays.fill(head, -1);
		for (Pair<Integer, Integer> edge : edges.keySet()) {
			int gov = edge.first, dep = edge.second;
			if (gov < 0 || gov >= n || dep < 0 || dep >= n || gov == dep || head[dep] != -1)
				return false;
			head[dep] = gov;
		}
		for (int i = 0; i < n; i++) {
			int node = i;
			for (int steps = 0; head[node] != -1; steps++) {
				if (steps > n)
					return false;
				node = head[node];
			}
		}
		return true;
	}

	/** Reads "feature\tweight" lines; a missing file leaves every weight 0. */
	private static synchronized void loadFeatureFile() {
		if (feature2parameter != null)
			return;
		TObjectDoubleHashMap<String> map = new TObjectDoubleHashMap<String>();
		try {
			for (String line : Utils.getContent(Settings.FEATURE_FILE)) {
				int tab = line.lastIndexOf('\t');
				if (tab > 0)
					map.put(line.substring(0, tab), Double.parseDouble(line.substring(tab + 1)));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		feature2parameter = map;
	}
}
