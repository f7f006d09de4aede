package jallelix;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import tk.calnovan.wrapper.StanfordNERWapper;

/** The node features the graph rests on, each alone with weight 1. */
public class DependencyCRFGraphTest {

	@BeforeClass
	public static void nerModel() {
		StanfordNERWapper.model = "./data/models/english.conll.4class.distsim.crf.ser.gz";
	}

	/** Node weights of the text's first graph when only the feature has a weight (1). */
	private static double[][] weightsOf(String feature, String text, TIntObjectHashMap<String> gold, List<CRFNode> nodes) {
		DependencyCRFGraph graph = (DependencyCRFGraph) GraphUtils.buildDependencyGraph(text, true, gold).get(0);
		graph.setTrainingStatus(false);
		GraphUtils.feature2parameter = new TObjectDoubleHashMap<String>();
		GraphUtils.feature2parameter.put(feature, 1);
		graph.initFeature();
		nodes.addAll(graph.getNodes());
		return graph.getNodeWeights();
	}

	private static int state(CRFNode node, String domain) {
		return Arrays.asList(node.getDomains()).indexOf(domain);
	}

	@Test
	public void inFollowedByACountryFavoursLocation() {
		String text = "They played in Sweden and in Halmstad .";
		TIntObjectHashMap<String> gold = new TIntObjectHashMap<String>();
		gold.put(text.indexOf("Sweden"), "LOCATION::Sweden");
		gold.put(text.indexOf("Halmstad"), "LOCATION::Halmstad");
		List<CRFNode> nodes = new java.util.ArrayList<CRFNode>();
		double[][] w = weightsOf("NERFeature$PreTok$in$LOCATION", text, gold, nodes);
		assertEquals(1, w[3][state(nodes.get(3), "LOCATION::Sweden")], 0);
		// Halmstad is no country.
		assertEquals(0, w[6][state(nodes.get(6), "LOCATION::Halmstad")], 0);

		w = weightsOf("NERFeature$PreTok$in$O", text, gold, nodes = new java.util.ArrayList<CRFNode>());
		assertEquals(-1, w[3][state(nodes.get(3), "O::--NM--")], 0);
	}

	@Test
	public void aNationalityLinkedToItsCountryGetsNEDFeatureN() {
		String text = "She is Swedish .";
		TIntObjectHashMap<String> gold = new TIntObjectHashMap<String>();
		gold.put(text.indexOf("Swedish"), "LOCATION::Sweden");
		List<CRFNode> nodes = new java.util.ArrayList<CRFNode>();
		double[][] w = weightsOf("NEDFeature$N", text, gold, nodes);
		assertEquals(1, w[2][state(nodes.get(2), "LOCATION::Sweden")], 0);
		assertEquals(0, w[2][state(nodes.get(2), "O::--NM--")], 0);
	}
}
