package tk.calnovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import testutil.Programs;
import tk.Settings;

/** On the shipped sample data (kb.properties, kb-data/, data/), read from the project root. */
public class DataStoreTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void predicateIndexKeepsOnlyThePredicatesThatPassTheFilters() {
		// play's top 3: play, play_guitar, play_for; play_in ends in a preposition and has more
		// than 1000; play_bass has more than 100; be_vocalist_of has three tokens and more than 10;
		// "be vocalist of" is written with spaces in the dictionary.
		int[] ids = { 1, 2, 3, 4, 6, 8, 10, 11, 12, 13, 16, 17, 20 };
		String[] names = { "play", "play_guitar", "play_for", "play_in", "play_bass", "born_in", "be", "be_from",
				"be_in", "be_vocalist_of", "form", "form_in", "record_by" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], ids[i], DataStore.getIdForPredicate(names[i]));
		}
		// play_with: preposition with 150; play_drum: 50; bear_in and recorded_by: blacklisted by
		// the more frequent spelling; be_member_of: three tokens with 8; be_be: repeated token;
		// sing: its verb heads no longer predicate.
		for (String name : new String[] { "play_with", "play_drum", "bear_in", "recorded_by", "be_member_of", "be_be",
				"sing", "sing_with" }) {
			assertEquals(name, 0, DataStore.getIdForPredicate(name));
		}
		assertTrue(DataStore.isPredicateWithPreposition(8));
		assertFalse(DataStore.isPredicateWithPreposition(6));
		assertEquals("bear", DataStore.getLemmaForVBNVerb("born"));
	}

	@Test
	public void topKEntitiesAreTheHighestPriorsAfterTheNamedEntityFilter() {
		assertEquals(set("Michael_Amott", "Michael_Jackson"), DataStore.getTopKEntitiesForMention("Michael"));
		// A lower-case mention keeps only concepts, and Michael has none.
		assertNull(DataStore.getTopKEntitiesForMention("michael"));
		// "Metal" is one English word: the band Metal_Church is dropped.
		assertEquals(set("Heavy_metal_music", "Metal"), DataStore.getTopKEntitiesForMention("Metal"));
		assertNull(DataStore.getTopKEntitiesForMention("Nobody"));
		int k = Settings.TOP_K;
		try {
			Settings.TOP_K = 1;
			assertEquals(set("Michael_Jackson"), DataStore.getTopKEntitiesForMention("Michael"));
			assertEquals(set("Heavy_metal_music"), DataStore.getTopKEntitiesForMention("Metal"));
		} finally {
			Settings.TOP_K = k;
		}
	}

	@Test
	public void knowledgeBaseAndWordLists() {
		assertEquals(8, DataStore.getIdforEntity("Arch_Enemy"));
		assertEquals("Arch_Enemy", DataStore.getEntityForId(8));
		assertTrue(DataStore.getIdforEntity("Nobody") <= 0);
		assertTrue(DataStore.isNamedEntity("Cologne"));
		assertFalse(DataStore.isNamedEntity("Metal"));
		assertEquals(6, DataStore.getIdForType("CITY"));
		assertTrue(DataStore.isEnglishWord("guitar") && DataStore.isEnglishWord("Guitar"));
		assertFalse(DataStore.isEnglishWord("halmstad"));
		assertTrue(DataStore.isStopWords("From"));
		assertTrue(DataStore.isPersonRelatedWord("co-founder"));
	}

	@Test
	public void mainPrintsTypeStatisticsThenPredicatesOfATypePair() throws Exception {
		File in = tmp.newFile("in");
		Files.write(in.toPath(), Arrays.asList("born_in", "sing", "exit", "person::city", "person::planet", "exit"));
		File log = tmp.newFile("log");
		assertEquals(0, Programs.run(null, in, log, DataStore.class.getName()));
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		int born = lines.indexOf("type statistic for 8");
		int sing = lines.indexOf("type statistic for 0");
		assertTrue(born >= 0 && sing > born);
		assertEquals(set("1\t6\t0.7", "1\t7\t0.25", "5\t6\t0.05"), withTab(lines.subList(born, sing)));
		assertEquals(set("born_in\t0.7", "be_from\t0.3"), withTab(lines.subList(sing, lines.size())));
	}

	@Test
	public void aTypePairWithoutIndexedPredicatesHasNoPredicateShares() throws Exception {
		// play_with (5) and play_drum (7) are not in the predicate index.
		File stats = tmp.newFile("stats");
		Files.write(stats.toPath(), Arrays.asList("1\t6\t8\t700\t11\t300", "2\t7\t5\t10\t7\t20"));
		String file = Settings.PREDICATE_ENTITY_STATISTICS;
		try {
			Settings.PREDICATE_ENTITY_STATISTICS = stats.getPath();
			assertEquals(0.7, DataStore.getPredicateStatistics(1, 6).get(8), 1e-9);
			assertEquals(0, DataStore.getPredicateStatistics(2, 7).size());
		} finally {
			Settings.PREDICATE_ENTITY_STATISTICS = file;
		}
	}

	private static HashSet<String> withTab(List<String> lines) {
		HashSet<String> res = new HashSet<>();
		for (String line : lines) {
			if (line.contains("\t")) {
				res.add(line);
			}
		}
		return res;
	}

	private static HashSet<String> set(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}
}
