/*
 * Tests three things: Jaccard similarity of token-level and character-trigram counters, the prime
 * search, and the nearest-word lookup of LSHServerImpl.ExecutorTask. The lookup's output is a
 * header line, then one tab-separated line per word with its cosine score.
 */
package tk.lsh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tk.lsh.rmi.LSHServerImpl;

public class LSHTest {

	@Test
	public void jaccardOfNamesAndPrime() {
		assertEquals(1.0, LSHTable.getExactJaccard(Common.getCounterAtTokenLevel("Michael Amott"),
				Common.getCounterAtTokenLevel("Michael_Amott")), 0);
		// "Michael Amott" and "Michael_Jackson" share 1 of their 3 distinct tokens, so an
		// underscore splits tokens just as a space does.
		assertEquals(1.0 / 3, LSHTable.getExactJaccard(Common.getCounterAtTokenLevel("Michael Amott"),
				Common.getCounterAtTokenLevel("Michael_Jackson")), 1e-9);
		// "arch" and "arc" share the trigram "arc" of 2 and 1 distinct ones.
		assertEquals(0.5, LSHTable.getExactJaccard(Common.getCounter("arch"), Common.getCounter("arc")), 1e-9);
		assertEquals(1000000007L, LSHTable.getPrime(999999999));
	}

	@Test
	public void nearestWordsByCosine() {
		LSHServerImpl.ExecutorTask task = new LSHServerImpl.ExecutorTask("born");
		task.run();
		String[] lines = task.getOutput().split("\n");
		assertEquals("Word: born", lines[0]);
		assertEquals("bear\t\t0.9889", lines[1]);
		assertTrue(lines.length > 2);
		LSHServerImpl.ExecutorTask unknown = new LSHServerImpl.ExecutorTask("fly");
		unknown.run();
		// A word that is not known gives only the header line with its newline.
		assertEquals("Word: fly\n", unknown.getOutput());
	}
}
