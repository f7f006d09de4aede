package tk.calnovan.hadoop;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Programs;

public class PredicateExtractionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * In "[[Mitch Winehouse]] met [[Janis Seaton]], who worked in [[London]]" only the pair of the
	 * last two links gives a predicate, counted once.
	 */
	@Test
	public void countsTheVerbPredicatesBetweenMentions() throws Exception {
		File side = new File(tmp.getRoot(), "user/wikiuser");
		new File(side, "malt-parser").mkdirs();
		Files.write(new File(side, "articles").toPath(), Arrays.asList("Amy_Winehouse", "Mark_Ronson"));
		Files.write(new File(side, "english_words").toPath(), Arrays.asList("singer", "producer", "record"));
		Files.write(new File(side, "prepositions").toPath(), Arrays.asList("in", "to", "with", "of", "from"));
		Files.write(new File(side, "genderFacts").toPath(), Arrays.asList("<Amy_Winehouse>\t<female>",
				"<Mark_Ronson>\t<male>"));
		Files.copy(new File("data/malt-parser/engmalt.linear-1.7.mco").toPath(),
				new File(side, "malt-parser/engmalt.linear-1.7.mco").toPath());
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, Programs.run(tmp.getRoot(), null, tmp.newFile("log"),
				WikipediaPredicateExtraction.class.getName(), "-input",
				new File("src/test/resources/predicate-dump.xml").getAbsolutePath(), "-output", out.getPath()));
		assertEquals(Arrays.asList("bear::born_in\t2", "sign_to\t1", "work_in\t1", "work_with\t1"), Programs.output(out));
	}
}
