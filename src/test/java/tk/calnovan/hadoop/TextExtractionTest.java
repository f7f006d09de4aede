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

/**
 * Runs the text tools in local mode in a temporary folder, whose ./user/<name>/ holds the side
 * files they read from /user/<name>/ (conf/core-site.xml).
 */
public class TextExtractionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String AMY = "[PAGE-START]\tAmy_Winehouse\n"
			+ "'''Amy Winehouse''' was an English singer from  London . She released the album  Back to Black  in 2006.\n\n"
			+ "She won five  Grammy Award s. Her father is  Mitch .\n\t\n";

	/** Its wikitext holds an unclosed "<ref", which the text before it does not repeat. */
	static final String BACK = "[PAGE-START]\tBack_to_Black\n"
			+ "'''Back to Black''' is the second album by  Amy Winehouse . It was recorded in  New York  and  London .\n\t\n";

	/** The records the tool wrote for the test dump, given side files for the user. */
	List<String> run(Class<?> tool, String user) throws Exception {
		assertEquals(0, start(tool, user, "<Amy_Winehouse>\t<female>"));
		return Programs.output(new File(tmp.getRoot(), "out"));
	}

	/** The tool's exit code on the test dump, given side files and these genderFacts lines. */
	int start(Class<?> tool, String user, String... genderFacts) throws Exception {
		File side = new File(tmp.getRoot(), "user/" + user);
		side.mkdirs();
		Files.write(new File(side, "articles").toPath(), Arrays.asList("Amy_Winehouse", "Back_to_Black"));
		Files.write(new File(side, "english_words").toPath(), Arrays.asList("album", "singer"));
		Files.write(new File(side, "genderFacts").toPath(), Arrays.asList(genderFacts));
		return Programs.run(tmp.getRoot(), null, tmp.newFile("log"), tool.getName(), "-input",
				new File("src/test/resources/wiki-dump.xml").getAbsolutePath(), "-output",
				new File(tmp.getRoot(), "out").getPath());
	}

	@Test
	public void fullTextWritesEveryArticleButTheRedirect() throws Exception {
		assertEquals(AMY + "\n" + BACK + "\n", String.join("\n", run(WikipediaFullTextExtraction.class, "jdoe")) + "\n");
	}

	@Test
	public void peopleWritesTheArticlesInGenderFacts() throws Exception {
		assertEquals(AMY + "\n", String.join("\n", run(WikipediaPeopleExtraction.class, "exampleuser")) + "\n");
	}

	@Test
	public void peopleFailsOnAGenderFactsLineWithoutATab() throws Exception {
		assertEquals(1, start(WikipediaPeopleExtraction.class, "exampleuser", "<Back_to_Black>",
				"<Amy_Winehouse>\t<female>"));
	}

	@Test
	public void tokenIdfCountsArticlesPerToken() throws Exception {
		List<String> lines = run(WikipediaTokenIdf.class, "jdoe");
		assertTrue(lines.containsAll(Arrays.asList("-DOCUMENT-\t3", "amy\t2", "london\t2", "she\t1", "grammy\t1",
				"the\t2")));
		assertEquals(36, lines.size());
	}

	/** "Amy Winehouse", the title's words in a row, is a mention of the title like "She". */
	@Test
	public void posWritesTaggedSentencesWithTheirMentions() throws Exception {
		assertEquals(Arrays.asList(
				"''::''::'' '::''::' Amy::NNP::Amy Winehouse::NNP::Winehouse '::POS::' ''::''::'' was::VBD::be an::DT::a English::JJ::English singer::NN::singer from::IN::from London::NNP::London .::.::.\t11::12::London 2::4::Amy_Winehouse\tAmy Winehouse",
				"Her::PRP$::she father::NN::father is::VBZ::be Mitch::NNP::Mitch .::.::.\t3::4::Mitch_Winehouse\tAmy Winehouse",
				"She::PRP::she released::VBD::release the::DT::the album::NN::album Back::RB::back to::IN::to Black::NNP::Black in::IN::in 2006::CD::2006 .::.::.\t4::7::Back_to_Black 0::1::Amy_Winehouse\tAmy Winehouse",
				"She::PRP::she won::VBD::win five::CD::five Grammy::NNP::Grammy Awards::NNPS::Awards .::.::.\t3::5::Grammy_Award 0::1::Amy_Winehouse\tAmy Winehouse"),
				run(WikipediaPoSExtraction.class, "wikiuser"));
	}
}
