/*
 * Checks BNEDStore's static gazetteer lookups: the labels of a name, and whether a name is a
 * country or a nationality, whatever its case.
 */
package jallelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class BNEDStoreTest {

	@Test
	public void callersMayAddToTheLabelsWithoutChangingTheGazetteer() {
		Set<String> labels = BNEDStore.getLabels("Halmstad");
		labels.add("FIRSTNAME");
		// A second lookup must still give only CITY, so the set returned earlier can be changed by
		// the caller without reaching the store.
		assertEquals(Collections.singleton("CITY"), BNEDStore.getLabels("Halmstad"));
		assertNull(BNEDStore.getLabels("guitar"));
	}

	@Test
	public void countriesAndNationalitiesIgnoreCase() {
		assertTrue(BNEDStore.isCountry("SWEDEN"));
		assertTrue(BNEDStore.isCountry("United_States"));
		assertFalse(BNEDStore.isCountry("HALMSTAD"));
		assertTrue(BNEDStore.isNationality("SWEDISH"));
		// A country's name is not a nationality, even when the country is known.
		assertFalse(BNEDStore.isNationality("SWEDEN"));
	}
}
