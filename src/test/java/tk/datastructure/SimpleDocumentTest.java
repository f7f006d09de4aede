/*
 * Checks that SimpleDocument.getKnowledgeGraph, given a set of words and a limit, turns the text
 * into nodes. A phrase that occurs twice becomes one node, with one index pair per occurrence.
 */
package tk.datastructure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.Test;

public class SimpleDocumentTest {

	@Test
	public void repeatedProperNamePhraseIsOneNodeWithBothOffsets() {
		String text = "Amy Winehouse sang in London. Later Amy Winehouse died in Camden.";
		List<Node> nodes = new SimpleDocument(text).getKnowledgeGraph(Set.of("Winehouse", "London", "died"), Integer.MAX_VALUE);
		assertEquals(2, nodes.size());
		Node amy = nodes.get(0);
		assertEquals("Amy Winehouse", amy.getNameNode());
		assertEquals(2, amy.getIndexes().size());
		// Each pair is a start offset and a length: "Amy Winehouse" starts at 0 and again at 36,
		// both times 13 characters long.
		assertArrayEquals(new int[] { 0, 13 }, amy.getIndexes().get(0));
		assertArrayEquals(new int[] { 36, 13 }, amy.getIndexes().get(1));
		assertEquals("London", nodes.get(1).getNameNode());
		// A limit of 1 leaves a single node. "died" is in the word set above, yet the first call
		// still gives only two nodes.
		assertEquals(1, new SimpleDocument(text).getKnowledgeGraph(Set.of("Winehouse", "London"), 1).size());
	}
}
