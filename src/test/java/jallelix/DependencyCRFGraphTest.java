/*
 * Builds a dependency graph for a short sentence with gold labels, gives one feature weight 1 or
 * lets training collect features, and checks the node weights or the gradient that result. Gold
 * labels are keyed by character offset, with values "TYPE::entity". The graph must take its
 * weights through initFeature, then buildAlphaBeta, before objectiveFunction or computeGradient is
 * read.
 */
package jallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		// Set once before any test builds a graph.
		StanfordNERWapper.model = "./data/models/english.conll.4class.distsim.crf.ser.gz";
	}

	/** Node weights of the text's first graph when only the feature has a weight (1). */
	private static double[][] weightsOf(String feature, String text, TIntObjectHashMap<String> gold, List<CRFNode> nodes) {
		DependencyCRFGraph graph = (DependencyCRFGraph) GraphUtils.buildDependencyGraph(text, true, gold).get(0);
		// Out of training, initFeature uses the parameter map as given, so only this feature
		// carries weight.
		graph.setTrainingStatus(false);
		GraphUtils.feature2parameter = new TObjectDoubleHashMap<String>();
		GraphUtils.feature2parameter.put(feature, 1);
		graph.initFeature();
		nodes.addAll(graph.getNodes());
		// Weights are indexed [token][state]; for "They played in Sweden and in Halmstad ." token
		// 3 is Sweden and token 6 is Halmstad.
		return graph.getNodeWeights();
	}

	private static int state(CRFNode node, String domain) {
		// The state is the domain's position in the node's domain list.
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
		// The same "in" context with state O gives -1 to Sweden's O state, so the feature weighs
		// against O there.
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
		// Only the state linking the nationality to its country gets the weight; the O state gets
		// none.
		assertEquals(0, w[2][state(nodes.get(2), "O::--NM--")], 0);
	}

	/** The objective's value after giving the feature weight w, all others 0. */
	private static double objective(DependencyCRFGraph graph, String feature, double w) {
		// All other parameters are set to 0, so the objective depends on this feature alone.
		for (String f : GraphUtils.feature2parameter.keySet())
			GraphUtils.feature2parameter.put(f, f.equals(feature) ? w : 0);
		graph.initFeature();
		// The objective needs alpha and beta recomputed after the weights change.
		graph.buildAlphaBeta();
		return graph.objectiveFunction();
	}

	@Test
	public void gradientIsTheSlopeOfTheObjective() {
		String text = "Michael plays guitar in Halmstad .";
		TIntObjectHashMap<String> gold = new TIntObjectHashMap<String>();
		for (String word : text.split(" "))
			gold.put(text.indexOf(word), "O::--NM--");
		gold.put(0, "PERSON::Michael_Amott");
		gold.put(text.indexOf("Halmstad"), "LOCATION::Halmstad");
		DependencyCRFGraph graph = (DependencyCRFGraph) GraphUtils.buildDependencyGraph(text, true, gold).get(0);
		GraphUtils.feature2parameter = null;
		graph.initFeature(); // training: every feature seen gets a parameter
		graph.setTrainingStatus(false);
		// Among them NERFeature$PosTag$VBZ$O, which fires on the root, "plays".
		assertTrue(GraphUtils.feature2parameter.containsKey("NERFeature$PosTag$VBZ$O"));
		for (String feature : GraphUtils.feature2parameter.keys(new String[0])) {
			double h = 1e-5;
			// Central difference: with h = 1e-5 it matches the gradient to about h squared.
			double slope = (objective(graph, feature, h) - objective(graph, feature, -h)) / (2 * h);
			// Resets the weight to 0, so the gradient is taken at the same all-zero point as the
			// slope.
			objective(graph, feature, 0);
			assertEquals(feature, slope, graph.computeGradient(feature), 1e-6);
		}
	}
}
