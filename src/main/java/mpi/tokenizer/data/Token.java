package mpi.tokenizer.data;

/**
 * One token of a parsed text: its raw text, its character span in that text (end exclusive),
 * and, for a POS parse, its Penn Treebank tag and lemma.
 */
public class Token {

	private String original;

	private int beginIndex;

	private int endIndex;

	private String pos;

	private String lemma;

	public Token(String original, int beginIndex, int endIndex, String pos, String lemma) {
		this.original = original;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.pos = pos;
		this.lemma = lemma;
	}

	public String getOriginal() {
		return original;
	}

	public int getBeginIndex() {
		return beginIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public String getPOS() {
		return pos;
	}

	public void setPOS(String pos) {
		this.pos = pos;
	}

	public String getLemma() {
		return lemma;
	}
}
