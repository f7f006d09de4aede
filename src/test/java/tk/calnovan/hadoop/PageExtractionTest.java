/*
 * Runs the ClueWeb and Wikipedia page extraction tools as separate programs through Programs.run,
 * each on a small input in a temporary folder. It checks the exit code and the lines that
 * Programs.output reads back from the output directory. The ClueWeb tool should keep only the
 * biography.com people lines, each with a trailing tab. The Wikipedia tool should write exactly
 * one page element, followed by a tab and its title.
 */
package tk.calnovan.hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Programs;

public class PageExtractionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void clueWebKeepsBiographyLines() throws Exception {
		File input = tmp.newFile("pages.tsv");
		// The empty line, the line without a tab and the example.com line are all expected to be
		// dropped.
		Files.write(input.toPath(), Arrays.asList("1\thttp://www.biography.com/people/amy\tsinger", "",
				"2\thttp://www.example.com/amy\tother", "no tab", "3\thttp://www.biography.com/people/mitch\tfather"));
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, Programs.run(tmp.newFile("log"), ClueWebPageExtraction.class.getName(), "-path",
				input.getPath(), "-output", out.getPath()));
		List<String> lines = Programs.output(out);
		// Sorting makes the comparison independent of the order in which the job writes its lines.
		lines.sort(null);
		assertEquals(Arrays.asList("1\thttp://www.biography.com/people/amy\tsinger\t",
				"3\thttp://www.biography.com/people/mitch\tfather\t"), lines);
	}

	@Test
	public void wikipediaPageWritesTheOneArticle() throws Exception {
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, Programs.run(tmp.newFile("log"), WikipediaPageExtraction.class.getName(), "-input",
				new File("src/test/resources/wiki-dump.xml").getAbsolutePath(), "-output", out.getPath()));
		String written = String.join("\n", Programs.output(out));
		assertTrue(written.startsWith("<page>\n    <title>Amy Winehouse</title>"));
		assertTrue(written.endsWith("</page>\tAmy Winehouse"));
		// Splitting on "<page>" gives one more piece than there are occurrences, so 1 means the
		// page element appears once.
		assertEquals(1, written.split("<page>").length - 1);
	}
}
