/*
 * Checks that GraphUtils.buildDependencyGraph turns text into CRF graphs whose nodes, candidate
 * states, gold targets and marginals agree, and that ContextExtraction groups mentions by
 * sentence. The static NER model path is set once before any test runs.
 */
package jallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import tk.datastructure.Mention;
import tk.calnovan.wrapper.StanfordNERWapper;

public class GraphUtilsTest {

	@BeforeClass
	public static void nerModel() {
		// This is a static field, so it stays set for every test in this class and for later
		// classes in the same JVM.
		StanfordNERWapper.model = "./data/models/english.conll.4class.distsim.crf.ser.gz";
	}

	@Test
	public void marginalsOfAParsedSentenceSumToOne() {
		GraphUtils.feature2parameter = null; // the shipped feature file, as on the server
		// One sentence goes in, so exactly one graph comes out. Its 8 nodes are the seven words
		// plus the final period.
		List<CRFGraph> graphs = GraphUtils.buildDependencyGraph("Michael plays guitar and is from Halmstad.");
		assertEquals(1, graphs.size());
		DependencyCRFGraph graph = (DependencyCRFGraph) graphs.get(0);
		assertEquals(8, graph.getNodes().size());
		// The dependency tree ("plays" governs "Michael"), not the chain.
		assertTrue(graph.getParsedGraph()[1][0]);
		// Node 0 is "Michael". Its candidate states are TYPE::Entity strings, and one of them must
		// be the guitarist.
		assertTrue(Arrays.asList(graph.getNodes().get(0).getDomains()).contains("PERSON::Michael_Amott"));

		// Features must be built before the forward-backward tables, and those before the
		// marginals. Each node's distribution over its states must then sum to 1 within 1e-9.
		graph.initFeature();
		graph.buildAlphaBeta();
		for (TObjectDoubleHashMap<String> marginals : graph.marginalInference()) {
			double sum = 0;
			for (double p : marginals.values())
				sum += p;
			assertEquals(1, sum, 1e-9);
		}
	}

	@Test
	public void targetDomainsAreKeyedByNodeIndex() {
		// The text has two sentences, one per line. Gold labels are keyed by the character offset
		// where a token starts in the whole text.
		String text = "He lives in Halmstad .\nArch Enemy is from Sweden .\n";
		TIntObjectHashMap<String> gold = new TIntObjectHashMap<String>();
		gold.put(text.indexOf("Halmstad"), "LOCATION::Halmstad");
		// "Enemy" has no key of its own and takes the one of "Arch" before it.
		gold.put(text.indexOf("Arch"), "ORGANIZATION::Arch_Enemy");
		// The +1 skips the leading space, so the key is the offset of "is" itself.
		gold.put(text.indexOf(" is ") + 1, "O::--NM--");
		gold.put(text.indexOf("Sweden"), "LOCATION::Sweden");
		List<CRFGraph> graphs = GraphUtils.buildDependencyGraph(text, true, gold);
		assertEquals(2, graphs.size());

		CRFGraph second = graphs.get(1);
		second.setTargetDomains(gold);
		// There is one target per node: five words plus the period.
		assertEquals(5 + 1, second.targetDomains.size());
		assertEquals("ORGANIZATION::Arch_Enemy", second.targetDomains.get(0));
		assertEquals("ORGANIZATION::Arch_Enemy", second.targetDomains.get(1));
		// Index 2 is "is" and index 3 is "from". "from" has no key, so it inherits the label of
		// "is" before it.
		assertEquals("O::--NM--", second.targetDomains.get(3));
		assertEquals("LOCATION::Sweden", second.targetDomains.get(4));
		// Every gold state is among the node's states.
		for (int i = 0; i < second.getNodes().size(); i++)
			assertTrue(Arrays.asList(second.getNodes().get(i).getDomains()).contains(second.targetDomains.get(i)));
	}

	/** A sentence of more than 60 tokens, which is looked up span by span and not parsed. */
	private static String longSentence(String start) {
		// Twelve repeats of five words give 60 tokens, and the start plus "." push the sentence
		// past 60 whatever the start is.
		return start + " and the crowd sang along".repeat(12) + " .";
	}

	@Test
	public void aLongSentenceHasOneMentionForEachSpan() {
		String sentence = longSentence("Arch Enemy played a long show");
		// There is only one sentence, so the first SentenceContext holds every token.
		SentenceContext sc = new ContextExtraction(sentence).getSentenceContexts().get(0);
		assertTrue(sc.getTokens().size() > 60);
		// "Arch" and "Enemy" share the Mention of "Arch Enemy", at the offset of "Arch".
		Set<Mention> arch = sc.getTokenMentions().get(0);
		// Token mention sets are indexed by token position, and both tokens of the span must map
		// to the same set.
		assertEquals(arch, sc.getTokenMentions().get(1));
		for (Mention m : arch)
			assertEquals(m.getMention(), sentence.substring(m.getCharOffset(), m.getCharOffset() + m.getMention().length()));
		// The span must appear exactly once among the unambiguous mentions, not once per token.
		assertEquals(1, sc.getUnambiguousMentions().stream().filter(m -> m.getMention().equals("Arch Enemy")).count());
	}

	@Test
	public void aSentenceHoldsTheUnambiguousMentionsOfItsOwnNodes() {
		// Each sentence's unambiguous mentions must hold only names from that sentence, never
		// names from the other one.
		List<SentenceContext> scs = new ContextExtraction("Michael plays guitar in Halmstad. Arch Enemy is from Sweden.").getSentenceContexts();
		assertEquals(Set.of("Michael", "Halmstad"), names(scs.get(0).getUnambiguousMentions()));
		assertEquals(Set.of("Arch Enemy", "Sweden"), names(scs.get(1).getUnambiguousMentions()));
	}

	private static Set<String> names(Set<Mention> mentions) {
		// Mentions are compared by surface text only, so offsets are ignored.
		return mentions.stream().map(Mention::getMention).collect(java.util.stream.Collectors.toSet());
	}
}
