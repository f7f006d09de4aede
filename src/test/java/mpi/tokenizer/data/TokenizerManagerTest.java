/*
 * Checks TokenizerManager.parse in token mode against Stanford's DocumentPreprocessor token by
 * token. It also checks POS mode for tags, lemmas and settable tags. Token indices run over the
 * whole text, across sentences.
 */
package mpi.tokenizer.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.process.DocumentPreprocessor;

public class TokenizerManagerTest {

	/**
	 * The text contains a clitic, parentheses and two sentences.
	 */
	private static final String TEXT = "Amy's album (Back to Black) sold well. She is from London.";

	@Test
	public void tokensLineUpWithDocumentPreprocessor() {
		Tokens tokens = TokenizerManager.parse("tmpFile", TEXT, Tokenizer.type.tokens, true);
		List<String> expected = new ArrayList<String>();
		for (List<HasWord> sentence : new DocumentPreprocessor(new StringReader(TEXT))) {
			for (HasWord w : sentence) {
				expected.add(((CoreLabel) w).originalText() + "@" + ((CoreLabel) w).beginPosition());
			}
		}
		List<String> actual = new ArrayList<String>();
		for (Token t : tokens) {
			// Begin and end indices must cut each token's original text out of TEXT exactly.
			assertEquals(t.getOriginal(), TEXT.substring(t.getBeginIndex(), t.getEndIndex()));
			actual.add(t.getOriginal() + "@" + t.getBeginIndex());
		}
		assertEquals(expected, actual);
		// "Amy's" splits into "Amy" and "'s". Token 3 is the opening parenthesis, kept as written
		// rather than normalised.
		assertEquals("'s", tokens.getToken(1).getOriginal());
		assertEquals("(", tokens.getToken(3).getOriginal());
		// Token mode does no tagging, so the POS stays null.
		assertNull(tokens.getToken(0).getPOS());
	}

	@Test
	public void posParseTagsLemmatisesAndKeepsChanges() {
		Tokens tokens = TokenizerManager.parse("tmpFile", TEXT, Tokenizer.type.pos, true);
		// Counting Amy, 's, album, (, Back, to, Black, ), sold, well, ., She puts "is" at 12 and
		// "London" at 14.
		Token is = tokens.getToken(12);
		assertEquals("is", is.getOriginal());
		assertEquals("VBZ", is.getPOS());
		assertEquals("be", is.getLemma());
		assertEquals("NNP", tokens.getToken(14).getPOS());
		// A set tag must read back, and getToken must return the same object each time.
		tokens.getToken(3).setPOS("-LRB-");
		assertEquals("-LRB-", tokens.getToken(3).getPOS());
		assertSame(tokens.getToken(3), tokens.getToken(3));
	}
}
