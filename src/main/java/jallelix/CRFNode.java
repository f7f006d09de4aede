package jallelix;

import mpi.tokenizer.data.Token;

/**
 * One token of a sentence graph with its candidate states. A state reads "NER::entity", and
 * index j of getDomains() names state j wherever weights, messages and marginals are indexed by
 * state, so the array is never changed after construction.
 */
public class CRFNode {

	private Token token;

	private String[] domains;

	private int sentenceOffset;

	/**
	 * token: the sentence token, offsets relative to its sentence; sentenceOffset: document
	 * character offset of that sentence, so sentenceOffset + token.getBeginIndex() is the token's
	 * document offset.
	 */
	public CRFNode(Token token, String[] domains, int sentenceOffset) {
		this.token = token;
		this.domains = domains;
		this.sentenceOffset = sentenceOffset;
	}

	public Token getToken() {
		return token;
	}

	public String[] getDomains() {
		return domains;
	}

	public int getSentenceOffset() {
		return sentenceOffset;
	}
}
