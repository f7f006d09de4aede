package tk.calnovan.hadoop;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Programs;

/**
 * Runs the relation tool in local mode on relation-dump.xml in a temporary folder: ./user/<name>/
 * holds its side files and the model, ./kb.properties and the word list it names the knowledge
 * base that DataStore.isEnglishWord reads.
 */
public class RelationExtractionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	List<String> run(Class<?> tool, String user) throws Exception {
		File side = new File(tmp.getRoot(), "user/" + user);
		new File(side, "malt-parser").mkdirs();
		Files.write(new File(side, "articles").toPath(), Arrays.asList("Amy_Winehouse", "Mark_Ronson"));
		Files.write(new File(side, "english_words").toPath(), Arrays.asList("singer", "producer"));
		Files.write(new File(side, "genderFacts").toPath(), Arrays.asList("<Amy_Winehouse>\t<female>",
				"<Mark_Ronson>\t<male>"));
		Files.copy(new File("data/malt-parser/engmalt.linear-1.7.mco").toPath(),
				new File(side, "malt-parser/engmalt.linear-1.7.mco").toPath());
		new File(tmp.getRoot(), "data/yago").mkdirs();
		for (String kb : new String[] { "kb.properties", "data/yago/english_words" }) {
			Files.copy(new File(kb).toPath(), new File(tmp.getRoot(), kb).toPath());
		}
		File out = new File(tmp.getRoot(), "out");
		assertEquals(0, Programs.run(tmp.getRoot(), null, tmp.newFile("log"), tool.getName(), "-input",
				new File("src/test/resources/relation-dump.xml").getAbsolutePath(), "-output", out.getPath()));
		return Programs.output(out);
	}

	/**
	 * Link pairs and she with a link; "guitar", the last node of a path, is kept as an English word
	 * of the knowledge base.
	 */
	@Test
	public void v2WritesThePathPatternsBetweenMentions() throws Exception {
		assertEquals(Arrays.asList(
				"Amy Winehouse\tAmy_Winehouse\tmet::VBD::meet founder::NN::founder::l\tChris Blackwell\tChris_Blackwell\tAmy Winehouse",
				"Amy Winehouse\tAmy_Winehouse\tplayed::VBD::play guitar::NN::guitar with::IN::with::l\tMark Ronson\tMark_Ronson\tAmy Winehouse",
				"Amy Winehouse\tAmy_Winehouse\tplayed::VBD::play guitar::NN::guitar::l\tguitar\tguitar\tAmy Winehouse",
				"Charlotte Ronson\tCharlotte_Ronson\tlives::VBZ::live in::IN::in::l\tNew York\tNew_York_City\tMark Ronson",
				"Island Records\tIsland_Records\tfounder::NN::founder::l\tChris Blackwell\tChris_Blackwell\tAmy Winehouse"),
				run(WikipediaParsedRelationExtractionV2.class, "exampleuser"));
	}
}
