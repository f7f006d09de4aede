/*
 * Runs TK's main in its own JVM, from a temporary root holding the corpus at the relative path TK
 * reads, and checks the printed counts. Each corpus line starts with relation-entity flags.
 * "TRUE-false" counts as a relation, so flags are matched without regard to case, giving 2
 * relations and 2 entities among 4 lines.
 */
package tk;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Programs;

public class TKTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void countsTheRelationAndEntityFlags() throws Exception {
		File dir = tmp.newFolder("root");
		File corpus = new File(dir, "jallelix-rd/experiments/wikipedia/erd/large-scale/babel-ollie-full-test-K-random");
		corpus.getParentFile().mkdirs();
		Files.write(corpus.toPath(), Arrays.asList("true-true:::a\tA\tis in\tb\tB:::a is in b.", "TRUE-false:::x",
				"false-true:::y", "false-false"));
		File log = tmp.newFile("log");
		// An exit code of 0 means main finished normally.
		assertEquals(0, Programs.run(dir, null, log, TK.class.getName()));
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		assertEquals("total: 4 relation: 2 emtity: 2 facts 1", lines.get(0));
		assertEquals(0.0769, Double.parseDouble(lines.get(1)), 1e-4);
	}
}
