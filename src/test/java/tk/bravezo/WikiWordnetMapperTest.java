/*
 * Checks on the shipped data that a Wikipedia category reaches its WordNet domain and that
 * domain's parent, but not an unrelated domain, and that a null category gives false. traceRoot
 * lists each path from a category up through its domains to the root, and returns an empty list
 * for an unknown category.
 */
package tk.bravezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WikiWordnetMapperTest {

	@Test
	public void categoryReachesItsDomainAndItsSuperDomain() {
		assertTrue(WikiWordnetMapper.wikiCategoryIsSubOfDomain("Swedish heavy metal guitarists", "art_music"));
		assertTrue(WikiWordnetMapper.wikiCategoryIsSubOfDomain("Swedish heavy metal guitarists", "art"));
		assertFalse(WikiWordnetMapper.wikiCategoryIsSubOfDomain("Swedish heavy metal guitarists", "sport_football"));
		assertFalse(WikiWordnetMapper.wikiCategoryIsSubOfDomain(null, "art_music"));
	}

	@Test
	public void traceRootGoesFromTheCategoryThroughItsDomainToTheRoot() {
		List<List<String>> paths = WordnetDomainHierarchy.traceRoot("wikicategory_Football_clubs_in_Sweden");
		assertEquals(Arrays.asList(Arrays.asList("wikicategory_Football_clubs_in_Sweden", "sport_football", "sport", "free_time")), paths);
		assertTrue(WordnetDomainHierarchy.traceRoot("wikicategory_Unknown").isEmpty());
	}
}
