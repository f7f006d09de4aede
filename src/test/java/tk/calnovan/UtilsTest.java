package tk.calnovan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void similaritiesAreSharesBetweenZeroAndOne() {
		assertEquals(2.0 / 3, Utils.computeSimilarity(new int[] { 1, 3, 5 }, new int[] { 3, 5, 7, 9 }), 1e-9);
		// No tokens on one side, as for an empty text.
		assertEquals(0, Utils.computeSimilarity(new int[0], new int[] { 3, 5 }), 1e-9);
		assertEquals(2.0 / 3, Utils.computeStringSimilarity("born_in", "born in city"), 1e-9);
		// A repeated word counts once.
		assertEquals(0.5, Utils.computeStringSimilarity("play play", "play guitar"), 1e-9);
		assertEquals(1, Utils.computeStringSimilarity("born born", "born_born"), 1e-9);
	}
}
