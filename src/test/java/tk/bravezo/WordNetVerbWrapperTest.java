/*
 * Runs WordNetVerbWrapper's main in its own JVM, on a temporary root with three verb-noun lines
 * and the shipped word vectors, then reads data/wordvec_simwords. Each output line is a verb
 * followed by word and similarity pairs. Every similarity must exceed 0.5, and a verb with no
 * vector is written alone.
 */
package tk.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Programs;

public class WordNetVerbWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesTheWordsAboveTheThresholdForEachPredicate() throws Exception {
		File dir = tmp.newFolder("root");
		new File(dir, "data/google").mkdirs();
		Files.write(new File(dir, "data/google/most-frequent-verb-noun").toPath(),
				Arrays.asList("play\tguitar", "form\tband", "fly\tplane"));
		Files.copy(Paths.get("data/word-vectors"), new File(dir, "data/word-vectors").toPath());
		assertEquals(0, Programs.run(dir, null, tmp.newFile("log"), WordNetVerbWrapper.class.getName()));
		Map<String, String> lines = new HashMap<>();
		for (String line : Files.readAllLines(new File(dir, "data/wordvec_simwords").toPath(), StandardCharsets.UTF_8)) {
			// Keys each line by its first field, the verb.
			lines.put(line.split("\t")[0], line);
		}
		assertEquals(3, lines.size());
		assertTrue(lines.get("play").contains("\tstrum\t0.9153"));
		assertFalse(lines.get("play").contains("city"));
		assertTrue(lines.get("form").contains("\tfound\t0.9842"));
		// "fly" has no vector.
		assertEquals("fly", lines.get("fly"));
		for (String line : lines.values()) {
			String[] fields = line.split("\t");
			// Scores sit in every second field from index 2: verb, word, score, word, score, and
			// so on.
			for (int i = 2; i < fields.length; i += 2) {
				assertTrue(line, Double.parseDouble(fields[i]) > 0.5);
			}
		}
	}
}
