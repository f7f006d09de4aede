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

	/** Exit code of the tool on the dump, with the side files and, if model, the model in ./user/wikiuser/. */
	int run(File dump, boolean model) throws Exception {
		File side = new File(tmp.getRoot(), "user/wikiuser");
		new File(side, "malt-parser").mkdirs();
		Files.write(new File(side, "articles").toPath(), Arrays.asList("Amy_Winehouse", "Mark_Ronson"));
		Files.write(new File(side, "english_words").toPath(), Arrays.asList("singer", "producer", "record"));
		Files.write(new File(side, "prepositions").toPath(), Arrays.asList("in", "to", "with", "of", "from"));
		Files.write(new File(side, "genderFacts").toPath(), Arrays.asList("<Amy_Winehouse>\t<female>",
				"<Mark_Ronson>\t<male>"));
		if (model) {
			Files.copy(new File("data/malt-parser/engmalt.linear-1.7.mco").toPath(),
					new File(side, "malt-parser/engmalt.linear-1.7.mco").toPath());
		}
		return Programs.run(tmp.getRoot(), null, tmp.newFile("log"), WikipediaPredicateExtraction.class.getName(),
				"-input", dump.getAbsolutePath(), "-output", new File(tmp.getRoot(), "out").getPath());
	}

	/**
	 * In "[[Mitch Winehouse]] met [[Janis Seaton]], who worked in [[London]]" only the pair of the
	 * last two links gives a predicate, counted once.
	 */
	@Test
	public void countsTheVerbPredicatesBetweenMentions() throws Exception {
		assertEquals(0, run(new File("src/test/resources/predicate-dump.xml"), true));
		assertEquals(Arrays.asList("bear::born_in\t2", "sign_to\t1", "work_in\t1", "work_with\t1"),
				Programs.output(new File(tmp.getRoot(), "out")));
	}

	/** "Mark Ronson", the title's two capitalised words in a row, is a mention of the page's subject. */
	@Test
	public void theTitleInFullIsAMention() throws Exception {
		File dump = tmp.newFile("dump.xml");
		Files.write(dump.toPath(), Arrays.asList("<mediawiki><page><title>Mark Ronson</title><ns>0</ns><id>2</id>"
				+ "<revision><text xml:space=\"preserve\">'''Mark Ronson''' is a record producer. "
				+ "Mark Ronson signed to [[Columbia Records]].</text></revision></page></mediawiki>"));
		assertEquals(0, run(dump, true));
		assertEquals(Arrays.asList("sign_to\t1"), Programs.output(new File(tmp.getRoot(), "out")));
	}

	/** Without the model the job fails instead of counting no predicate. */
	@Test
	public void aMissingModelFailsTheJob() throws Exception {
		assertEquals(1, run(new File("src/test/resources/predicate-dump.xml"), false));
	}
}
