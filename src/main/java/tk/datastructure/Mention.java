package tk.datastructure;

import java.io.Serializable;

/**
 * A mention in a text: its surface string, token span, character offsets, type and gold entity.
 * Mentions sort by character offset.
 */
public class Mention implements Serializable, Comparable<Mention> {

	private static final long serialVersionUID = 1L;

	private String mention;

	private int startToken;

	private int endToken;

	private int charOffset;

	private int charLength;

	private int endOffset;

	private int id;

	private String type;

	private String groundTruth;

	public Mention() {
	}

	/**
	 * @param startToken
	 *            first token of the span
	 * @param endToken
	 *            last token of the span
	 * @param id
	 *            an id of the mention, -1 when it has none
	 */
	public Mention(String mention, int startToken, int endToken, int charOffset, int charLength, int id, String type) {
		this.mention = mention;
		this.startToken = startToken;
		this.endToken = endToken;
		this.charOffset = charOffset;
		this.charLength = charLength;
		this.endOffset = charOffset + charLength;
		this.id = id;
		this.type = type;
	}

	public String getMention() {
		return mention;
	}

	public void setMention(String mention) {
		this.mention = mention;
	}

	public int getCharOffset() {
		return charOffset;
	}

	public void setCharOffset(int charOffset) {
		this.charOffset = charOffset;
	}

	public void setCharLength(int charLength) {
		this.charLength = charLength;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getGroundTruth() {
		return groundTruth;
	}

	public void setGroundTruth(String groundTruth) {
		this.groundTruth = groundTruth;
	}

	@Override
	public int compareTo(Mention o) {
		return Integer.compare(charOffset, o.charOffset);
	}

	@Override
	public String toString() {
		return mention + "@" + charOffset + "(" + type + ")";
	}
}
