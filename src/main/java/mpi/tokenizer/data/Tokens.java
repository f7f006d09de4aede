package mpi.tokenizer.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The tokens of a text in order; getToken returns the stored token, so changes to it are kept.
 */
public class Tokens implements Iterable<Token> {

	private List<Token> tokens = new ArrayList<Token>();

	void addToken(Token token) {
		tokens.add(token);
	}

	public int size() {
		return tokens.size();
	}

	public Token getToken(int index) {
		return tokens.get(index);
	}

	@Override
	public Iterator<Token> iterator() {
		return tokens.iterator();
	}
}
