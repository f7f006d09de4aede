/*
 * Trains CRFTrainer on a corpus and checks the feature file it writes. setUp points
 * Settings.FEATURE_FILE at a temporary file and clears the static parameter and NE-count maps in
 * GraphUtils, so each test starts empty. Each test then reads the written weights back through
 * written().
 */
package jallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import tk.Settings;
import tk.calnovan.wrapper.StanfordNERWapper;

public class CRFTrainerTest {

	private static final String CORPUS = "./data/jallelix/CoNLL-YAGO2.tsv";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String featureFile;

	@Before
	public void setUp() throws Exception {
		// Keeps the configured path so that tearDown can restore it for later tests.
		featureFile = Settings.FEATURE_FILE;
		Settings.FEATURE_FILE = tmp.newFile().getPath();
		StanfordNERWapper.model = "./data/models/english.conll.4class.distsim.crf.ser.gz";
		// Null parameters let training create them; the counts are replaced, so counts from one
		// test do not reach the next.
		GraphUtils.feature2parameter = null;
		GraphUtils.feature2NEcounter = new HashMap<String, TObjectIntHashMap<String>>();
	}

	@After
	public void tearDown() {
		Settings.FEATURE_FILE = featureFile;
	}

	/** The written features and weights, in file order (the trainer's parameter order). */
	private static Map<String, Double> written() throws Exception {
		Map<String, Double> res = new LinkedHashMap<String, Double>();
		for (String line : Files.readAllLines(new File(Settings.FEATURE_FILE).toPath())) {
			String[] f = line.split("\t");
			// Each line is "feature<TAB>weight".
			res.put(f[0], Double.parseDouble(f[1]));
		}
		return res;
	}

	@Test
	public void trainedWeightsLowerTheObjective() throws Exception {
		CRFTrainer trainer = new CRFTrainer(CORPUS, "train", 3);
		trainer.train();
		// Weights stay in file order, which must match the order objectiveFunction reads them by
		// index.
		List<Double> weights = List.copyOf(written().values());
		assertTrue(weights.size() > 10);
		double[] w = new double[weights.size()];
		for (int i = 0; i < w.length; i++) {
			w[i] = weights.get(i);
			assertTrue(Double.isFinite(w[i]));
		}
		// The all-zero vector has as many weights as were written, so this compares trained
		// against untrained weights on the same features.
		assertTrue(trainer.objectiveFunction(w) < trainer.objectiveFunction(new double[w.length]));
	}

	@Test
	public void selectsNERFeaturesByTheEntropyOfTheirTypes() throws Exception {
		count("NERFeature$Sure", "PERSON", 5);
		count("NERFeature$Rare", "PERSON", 2); // one type seen fewer than 3 times: noise
		count("NERFeature$Mixed", "PERSON", 2);
		// Mixed gets two types, each seen twice.
		count("NERFeature$Mixed", "O", 2);
		GraphUtils.feature2parameter = new TObjectDoubleHashMap<String>();
		for (String f : new String[] { "NERFeature$Sure$PERSON", "NERFeature$Rare$PERSON", "NERFeature$Mixed$O", "NEDFeature$2" })
			GraphUtils.feature2parameter.put(f, 0);
		// No document matches the filter, so only the counts above are seen.
		new CRFTrainer(CORPUS, "no such title", 1).train();
		// Only Rare$PERSON is dropped; NEDFeature$2, which has no counts, is kept.
		assertEquals(Map.of("NERFeature$Sure$PERSON", 0.0, "NERFeature$Mixed$O", 0.0, "NEDFeature$2", 0.0), written());
	}

	@Test
	public void readsMentionsWithoutEntityOrType() throws Exception {
		File corpus = tmp.newFile();
		// Germany has an entity the knowledge base gives no type and no type column; Halmstad no
		// entity.
		Files.write(corpus.toPath(), List.of("-DOCSTART- (1 train)", "Michael\tB\tMichael\tMichael_Amott\tPERSON", "plays",
				"in", "Germany\tB\tGermany\t--NME--", "and", "Halmstad\tB\tHalmstad", "."));
		// The rows have five, four and three columns, and training must accept all three.
		new CRFTrainer(corpus.getPath(), "train", 1).train();
		// Training finishes and still writes the NED feature.
		assertTrue(written().containsKey("NEDFeature$2"));
	}

	@Test
	public void aCorpusThatCannotBeReadIsAnError() {
		count("NERFeature$Sure", "PERSON", 5);
		IllegalStateException e = assertThrows(IllegalStateException.class, () -> new CRFTrainer("./no/such/corpus", "train", 1));
		// The constructor already fails when the file is missing, and the cause is kept.
		assertTrue(e.getCause() instanceof java.io.FileNotFoundException);
	}

	private static void count(String feature, String type, int n) {
		// computeIfAbsent lets two calls for one feature, such as Mixed, fill the same counter.
		GraphUtils.feature2NEcounter.computeIfAbsent(feature, f -> new TObjectIntHashMap<String>()).put(type, n);
	}
}
