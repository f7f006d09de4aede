/*
 * Tests MaltParserWrapper with the MaltParser model in ./data/malt-parser/. The first test checks
 * the dependency map that getParsedInfo builds from tokenizer tokens. The second checks the token
 * numbering of parseSentence, and the third runs the wrapper's main as a program. Each parser test
 * initializes its own MaltParserService and terminates it at the end. The main test feeds a file
 * of lines through Programs.run and searches the log for one "word tag lemma" line per token.
 */
package tk.calnovan.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javatools.datatypes.Pair;
import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.maltparser.MaltParserService;

import testutil.Programs;

/** Uses the model the build trains into ./data/malt-parser/. */
public class MaltParserWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theCopulaTakesTheSubjectAndTheNoun() throws Exception {
		MaltParserService parser = new MaltParserService();
		// The options give the model configuration, parse mode, working directory and log file;
		// the model must already be in the working directory.
		parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./data/malt-parser/ -lfi parser.log");
		List<Token> toks = new ArrayList<Token>();
		for (Token token : TokenizerManager.parse("t", "Muse is a band from Teignmouth.", Tokenizer.type.pos, true)) {
			toks.add(token);
		}
		// Muse(0) is(1) a(2) band(3) from(4) Teignmouth(5) .(6): nsubj(band, Muse) and cop(band, is)
		// become nsubj(is, Muse) and dobj(is, band); the root and the final punct move to "is".
		Map<Pair<Integer, Integer>, String> expected = new HashMap<Pair<Integer, Integer>, String>();
		// Keys are (governor, dependent) pairs of 0-based token positions, numbered as in the
		// comment above.
		expected.put(new Pair<Integer, Integer>(1, 0), "nsubj");
		expected.put(new Pair<Integer, Integer>(1, 3), "dobj");
		// The root has governor -1 and the label string "null", not a Java null.
		expected.put(new Pair<Integer, Integer>(-1, 1), "null");
		expected.put(new Pair<Integer, Integer>(1, 6), "punct");
		expected.put(new Pair<Integer, Integer>(3, 2), "det");
		expected.put(new Pair<Integer, Integer>(3, 4), "prep");
		expected.put(new Pair<Integer, Integer>(4, 5), "pobj");
		assertEquals(expected, MaltParserWrapper.getParsedInfo(toks, parser));
		parser.terminateParserModel();
	}

	@Test
	public void parseSentenceNumbersTheTokensFromOne() throws Exception {
		MaltParserService parser = new MaltParserService();
		parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./data/malt-parser/ -lfi parser.log");
		String parsed = MaltParserWrapper.parseSentence("Muse is a band.", parser);
		// Token IDs start at 1, so in "Muse is a band." the final period is ID 5. The space after
		// each FORM value keeps a longer form from matching.
		assertTrue(parsed, parsed.contains("ID:1 FORM:Muse ") && parsed.contains("ID:5 FORM:. "));
		parser.terminateParserModel();
	}

	@Test
	public void mainPrintsTheTokensOfEachLine() throws Exception {
		File input = tmp.newFile("input");
		// The expected lines cover only the tokens of the first two lines, not the "exit" line.
		Files.write(input.toPath(), Arrays.asList("She moved to Camden.", "He sang.", "exit"));
		File log = tmp.newFile("log");
		assertEquals(0, Programs.run(null, input, log, MaltParserWrapper.class.getName()));
		List<String> lines = Files.readAllLines(log.toPath());
		// indexOfSubList accepts the token lines as one contiguous run anywhere in the log, so
		// other output around them does not matter.
		assertTrue(Collections.indexOfSubList(lines, Arrays.asList("She PRP she", "moved VBD move", "to IN to",
				"Camden NNP Camden", ". . .", "He PRP he", "sang VBD sing", ". . .")) >= 0);
	}
}
