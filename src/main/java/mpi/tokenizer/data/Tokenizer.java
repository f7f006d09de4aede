package mpi.tokenizer.data;

public class Tokenizer {

	/**
	 * tokens: split into tokens only; pos: also tag each token and give its lemma.
	 */
	public enum type {
		tokens, pos
	}
}
