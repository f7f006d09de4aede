/*
 * Starts the RMI disambiguation server once through Store_main and checks it end to end. The
 * checks cover the console client, the app that groups entities by sentence, the CoNLL experiment
 * that prints and writes scores, and a direct remote call that fails for a missing NER model yet
 * leaves the server working. Several tests capture System.out while a program's main runs, then
 * search that text for expected lines. The server stub, the static feature weights and
 * JALLELIXExp.host are JVM-wide state shared by all tests.
 */
package jallelix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import jallelix.GraphUtils;
import jallelix.JALLELIXExp;
import tk.Settings;
import tk.datastructure.Mention;

/**
 * The disambiguation server, started once in this JVM on its port 52306 as the README starts it,
 * and its clients, on the sample knowledge base and the shipped feature file.
 */
public class StoreServerTest {

	/**
	 * This is the four-class NER model path handed to the remote calls and to the experiment.
	 */
	private static final String NER_MODEL = "./data/models/english.conll.4class.distsim.crf.ser.gz";

	private static StoreServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		GraphUtils.feature2parameter = null; // the shipped weights, not those of an earlier test
		// The stub is looked up on port 52306 under a name suffixed with the host argument, then
		// cast to the remote interface.
		Store_main.main(new String[] { "localhost" });
		server = (StoreServer) LocateRegistry.getRegistry("localhost", 52306).lookup("StoreServer_localhost");
	}

	/**
	 * Lets printed take a main call that throws checked exceptions, which Runnable cannot.
	 */
	private interface Main {
		void run() throws Exception;
	}

	/**
	 * Swaps System.out for a UTF-8 buffer while main runs and restores it in finally, even if main
	 * throws, so later output reaches the console again.
	 */
	private static String printed(Main main) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			main.run();
		} finally {
			System.setOut(stdout);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void clientPrintsTheBandThePersonsAndThePlace() throws Exception {
		// Each expected line carries the sentence number, a character offset and the TYPE::Entity
		// link. The trailing newline stops a line from matching as the prefix of a longer one.
		String printed = printed(() -> JallelixClient.main(new String[0]));
		for (String line : new String[] {
				"In sentence 1 at offset 0, the mention \"Arch Enemy\" is mapped to \"ORGANIZATION::Arch_Enemy\".",
				"In sentence 2 at offset 64, the mention \"founder Michael\" is mapped to \"PERSON::Michael_Amott\".",
				"In sentence 2 at offset 89, the mention \"Halmstad\" is mapped to \"LOCATION::Halmstad\".",
				"In sentence 3 at offset 99, the mention \"Daniel\" is mapped to \"PERSON::Daniel_Erlandsson\".",
				"In sentence 3 at offset 133, the mention \"Adrian\" is mapped to \"PERSON::Adrian_Erlandsson\"." }) {
			assertTrue(printed, printed.contains(line + "\n"));
		}
	}

	@Test
	public void appPutsEachEntityIntoItsSentence() throws Exception {
		Map<Integer, String> sentences = new HashMap<Integer, String>();
		sentences.put(7, "Arch Enemy is a musical band from Sweden.");
		sentences.put(2, "Michael plays guitar and is from Halmstad.");
		sentences.put(5, "Angela Gossow was born in Cologne.");
		// The sentence numbers are given out of order, yet the results must come back sorted by
		// number, one BigTextSentence per sentence.
		List<BigTextSentence> result = new JallelixApp().callJALLELIX(sentences, Collections.emptyMap());
		assertEquals(3, result.size());
		assertEquals("[2 Michael Michael_Amott, 2 Halmstad Halmstad]", entities(result.get(0)));
		assertEquals("[5 Angela Gossow Angela_Gossow, 5 Cologne Cologne]", entities(result.get(1)));
		assertEquals("[7 Arch Enemy Arch_Enemy, 7 Sweden Sweden]", entities(result.get(2)));
		for (BigTextSentence sentence : result) {
			for (BigTextEntity entity : sentence.getEntities()) {
				// Confidences are bounded below by Settings.EPS rather than by zero.
				assertTrue(entity.getConfidence() >= Settings.EPS && entity.getConfidence() <= 1);
			}
		}
	}

	/**
	 * Renders each entity as "sentence mention entity", so a whole sentence compares as one
	 * string.
	 */
	private static String entities(BigTextSentence sentence) {
		List<String> res = new ArrayList<String>();
		for (BigTextEntity entity : sentence.getEntities()) {
			res.add(entity.getSentence() + " " + entity.getMention() + " " + entity.getEntity());
		}
		return res.toString();
	}

	@Test
	public void experimentWritesTheScoresItPrints() throws Exception {
		// Old output files are deleted, so the reads below see only what this run wrote.
		Files.deleteIfExists(Paths.get("results-testb"));
		Files.deleteIfExists(Paths.get("results-testb-alllog"));
		// Runs the CoNLL experiment on testb against the local server with this test's NER model.
		String printed = printed(() -> JALLELIXExp.main(new String[] { "conll", "testb", "1", "localhost", "0.0", NER_MODEL }));
		String results = new String(Files.readAllBytes(Paths.get("results-testb")), StandardCharsets.UTF_8);
		// Cuts out the printed score block, from the first "Pre: " up to "Disambiguate ", to
		// compare it with the file.
		String scores = printed.substring(printed.indexOf("Pre: "), printed.indexOf("Disambiguate "));
		assertTrue(scores, scores.startsWith("Pre: 1.0\t Rec: 1.0\t F1: 1.0\n"
				+ "NER Pre: 1.0\t NER Rec: 1.0\t F1: 1.0\n"));
		assertTrue(results, results.contains(scores));
		// No wrong link: Angela is Angela_Gossow.
		assertTrue(results, !results.contains("..........--"));
		// The log starts with the document header, then holds tab-separated lines of a number, the
		// mention, the entity and the type: seven lines in all.
		List<String> log = Files.readAllLines(Paths.get("results-testb-alllog"), StandardCharsets.UTF_8);
		assertEquals("-DOCSTART-\t4 testb", log.get(0));
		assertTrue(log.toString(), log.contains("93\tArch Enemy\tArch_Enemy\tORGANIZATION"));
		assertTrue(log.toString(), log.contains("45\tAngela\tAngela_Gossow\tPERSON"));
		assertEquals(7, log.size());
	}

	@Test
	public void experimentReadsAMentionWithoutEntity() throws Exception {
		java.io.File corpus = java.io.File.createTempFile("corpus", ".tsv");
		corpus.deleteOnExit();
		// The Halmstad line has a tag and a name but fewer columns than Sweden's five. The
		// constructor must read it without throwing.
		Files.write(corpus.toPath(), List.of("-DOCSTART- (1 x)", "Halmstad\tB\tHalmstad", "is", "in", "Sweden\tB\tSweden\tSweden\tLOCATION", "."));
		// The static host is set directly because the constructor is called without going through
		// main.
		JALLELIXExp.host = "localhost";
		new JALLELIXExp(corpus.getPath(), "x");
	}

	@Test
	public void missingNerModelIsARemoteExceptionAndTheServerGoesOn() throws Exception {
		String text = "Michael plays guitar and is from Halmstad.";
		for (int i = 0; i < 2; i++) {
			try {
				// A missing model file must reach the client as a RemoteException both times,
				// showing a failed call does not stop the server.
				server.disambiguate(text, "./data/models/missing.ser.gz");
				fail();
			} catch (RemoteException e) {
				// expected, each time
			}
		}
		// One Mention per token, at its document offset, and a confidence in [EPS, 1] for each.
		Map<Mention, String> res = server.disambiguate(text, NER_MODEL);
		// There are eight entries: seven words and the period, each its own Mention.
		assertEquals(8, res.size());
		Set<String> linked = new TreeSet<String>();
		for (Map.Entry<Mention, String> e : res.entrySet()) {
			// Values have the form TYPE::entity::confidence. Tokens of type O are left out of the
			// linked set.
			String[] f = e.getValue().split("::");
			double confidence = Double.parseDouble(f[2]);
			assertTrue(e.toString(), confidence >= Settings.EPS && confidence <= 1);
			if (!f[0].equals("O"))
				linked.add(e.getKey().getMention() + "@" + e.getKey().getCharOffset() + " " + f[0] + "::" + f[1]);
		}
		// TreeSet order makes the string deterministic. "Halmstad" starts at character 33 of the
		// text, after "Michael plays guitar and is from ".
		assertEquals("[Halmstad@33 LOCATION::Halmstad, Michael@0 PERSON::Michael_Amott]", linked.toString());
	}
}
