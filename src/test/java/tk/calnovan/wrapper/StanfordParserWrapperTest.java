/*
 * Checks StanfordParserWrapper.getParsedGraph on a Stanford PCFG parse of one sentence, with the
 * tokenizer's tokens used both as parser words and as the wrapper's input. Edges map (governor,
 * dependent) token positions to labels. The test requires every label to be in the dependency
 * relation dictionary and every governor to be a token position. The edges must form a tree over
 * all tokens, leaving out the root edge.
 */
package tk.calnovan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import edu.stanford.nlp.ling.SentenceUtils;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.Tree;
import javatools.datatypes.Pair;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;
import tk.Settings;

public class StanfordParserWrapperTest {

	@Test
	public void basicDependenciesFormOneTreeOverAllTokens() throws Exception {
		String sentence = "Michael plays guitar and is from Halmstad.";
		Tokens tokens = TokenizerManager.parse("t", sentence, Tokenizer.type.pos, true);
		String[] words = new String[tokens.size()];
		for (int i = 0; i < words.length; i++)
			words[i] = tokens.getToken(i).getOriginal();
		Tree parse = LexicalizedParser.loadModel("edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz")
				.apply(SentenceUtils.toCoreLabelList(words));

		Map<Pair<Integer, Integer>, String> edges = StanfordParserWrapper.getParsedGraph(parse, tokens);

		// (governor, dependent), 0-based: "plays" (1) governs its subject "Michael" (0).
		assertEquals("nsubj", edges.get(new Pair<Integer, Integer>(1, 0)));
		Set<String> labels = new HashSet<String>();
		for (String line : Files.readAllLines(Paths.get(Settings.DEPENDENCY_RELATION_DICTIONARY)))
			labels.add(line.split("\t")[0]);
		int[] heads = new int[tokens.size()];
		for (Map.Entry<Pair<Integer, Integer>, String> e : edges.entrySet()) {
			assertTrue(e.getKey().first >= 0 && e.getKey().first < tokens.size());
			// Counting heads per dependent also fails the test with an exception if a dependent
			// lies outside the token range.
			heads[e.getKey().second]++;
			assertTrue(e.getValue(), labels.contains(e.getValue()));
		}
		// A tree without the root edge: one token has no head, every other exactly one.
		assertEquals(tokens.size() - 1, edges.size());
		for (int h : heads)
			assertTrue(h <= 1);
	}
}
