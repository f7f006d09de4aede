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
 * Runs the relation tools in local mode on relation-dump.xml in a temporary folder: ./user/<name>/
 * holds their side files and the model, ./kb.properties and the word list it names the knowledge
 * base that DataStore.isEnglishWord reads.
 */
public class RelationExtractionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	List<String> run(Class<?> tool, String user) throws Exception {
		assertEquals(0, start(tool, user, true));
		return Programs.output(new File(tmp.getRoot(), "out"));
	}

	/** Exit code of the tool, with the model in ./user/<name>/ only if model. */
	int start(Class<?> tool, String user, boolean model) throws Exception {
		File side = new File(tmp.getRoot(), "user/" + user);
		new File(side, "malt-parser").mkdirs();
		Files.write(new File(side, "articles").toPath(), Arrays.asList("Amy_Winehouse", "Mark_Ronson"));
		Files.write(new File(side, "english_words").toPath(), Arrays.asList("singer", "producer", "founder"));
		Files.write(new File(side, "stopwords").toPath(), Arrays.asList("a", "an", "in", "with", "from", "she"));
		Files.write(new File(side, "genderFacts").toPath(), Arrays.asList("<Amy_Winehouse>\t<female>",
				"<Mark_Ronson>\t<male>"));
		if (model) {
			Files.copy(new File("data/malt-parser/engmalt.linear-1.7.mco").toPath(),
					new File(side, "malt-parser/engmalt.linear-1.7.mco").toPath());
		}
		new File(tmp.getRoot(), "data/yago").mkdirs();
		for (String kb : new String[] { "kb.properties", "data/yago/english_words" }) {
			Files.copy(new File(kb).toPath(), new File(tmp.getRoot(), kb).toPath());
		}
		return Programs.run(tmp.getRoot(), null, tmp.newFile("log"), tool.getName(), "-input",
				new File("src/test/resources/relation-dump.xml").getAbsolutePath(), "-output",
				new File(tmp.getRoot(), "out").getPath());
	}

	/**
	 * Link pairs, and she or the title's words in a row ("Mark Ronson") with a link; "guitar", the
	 * last node of a path, is kept as an English word of the knowledge base.
	 */
	@Test
	public void v2WritesThePathPatternsBetweenMentions() throws Exception {
		assertEquals(Arrays.asList(
				"Amy Winehouse\tAmy_Winehouse\tmet::VBD::meet founder::NN::founder::l\tChris Blackwell\tChris_Blackwell\tAmy Winehouse",
				"Amy Winehouse\tAmy_Winehouse\tplayed::VBD::play guitar::NN::guitar with::IN::with::l\tMark Ronson\tMark_Ronson\tAmy Winehouse",
				"Amy Winehouse\tAmy_Winehouse\tplayed::VBD::play guitar::NN::guitar::l\tguitar\tguitar\tAmy Winehouse",
				"Charlotte Ronson\tCharlotte_Ronson\tlives::VBZ::live in::IN::in::l\tNew York\tNew_York_City\tMark Ronson",
				"Island Records\tIsland_Records\tfounder::NN::founder::l\tChris Blackwell\tChris_Blackwell\tAmy Winehouse",
				"Mark Ronson\tMark_Ronson\tis::VBZ::be producer::NN::producer from::IN::from::l\tLondon\tLondon\tMark Ronson"),
				run(WikipediaParsedRelationExtractionV2.class, "exampleuser"));
	}

	/** Without the model the job fails instead of writing no pattern. */
	@Test
	public void v2FailsWithoutTheModel() throws Exception {
		assertEquals(1, start(WikipediaParsedRelationExtractionV2.class, "exampleuser", false));
	}

	/**
	 * The shortcuts of "Island Records founder Chris Blackwell" and "Ronson's sister Charlotte
	 * Ronson", then the patterns between the re-inserted nodes, the title at the start of each
	 * paragraph among them.
	 */
	@Test
	public void fullAnnotationWritesShortcutsAndPatternsBetweenNodes() throws Exception {
		String amy = "\tAmy Winehouse:::", mark = "\tMark Ronson:::";
		String played = amy + "She played guitar with Mark Ronson.\t", met = amy + "She met Chris Blackwell in 2002.\t";
		String producer = mark + "Mark Ronson is a record producer from London.\t";
		assertEquals(Arrays.asList(
				"Chris Blackwell\tUNKNOWN\tfounder::NN::founder of::IN::of::l\tIsland Records\tUNKNOWN" + amy
						+ "Island Records founder Chris Blackwell\t",
				"Amy Winehouse\tUNKNOWN\twas::VBD::be::l\tEnglish singer\tUNKNOWN" + amy
						+ "Amy Winehouse was an English singer.\t",
				"Amy Winehouse\tAmy_Winehouse\tplayed::VBD::play guitar::NN::guitar::l\tguitar\tUNKNOWN" + played,
				"Amy Winehouse\tAmy_Winehouse\tplayed::VBD::play guitar::NN::guitar with::IN::with::l\tMark Ronson\tUNKNOWN" + played,
				"Amy Winehouse\tAmy_Winehouse\tmet::VBD::meet::l\tChris Blackwell\tUNKNOWN" + met,
				"Amy Winehouse\tAmy_Winehouse\tmet::VBD::meet Blackwell::NNP::Blackwell in::IN::in::l\t2002\tUNKNOWN" + met,
				"Mark Ronson\tUNKNOWN\tsister::NN::sister::l\tCharlotte Ronson\tUNKNOWN" + mark
						+ "Ronson's sister Charlotte Ronson\t",
				"Mark Ronson\tUNKNOWN\tis::VBZ::be::l\trecord producer\tUNKNOWN" + producer,
				"Mark Ronson\tUNKNOWN\tis::VBZ::be producer::NN::producer from::IN::from::l\tLondon\tUNKNOWN" + producer,
				"record producer\tUNKNOWN\tfrom::IN::from::l\tLondon\tUNKNOWN" + producer,
				"Charlotte Ronson\tUNKNOWN\tlives::VBZ::live in::IN::in::l\tNew York\tUNKNOWN" + mark
						+ "Charlotte Ronson lives in New York.\t"),
				run(WikipediaFullAnnotationExtration.class, "hadoopuser"));
	}
}
