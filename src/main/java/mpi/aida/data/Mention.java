package mpi.aida.data;

import java.io.Serializable;

/**
 * A name found in a text: its surface text, character offset, type (e.g. PERSON) and the number
 * of its sentence. Sent to and from the disambiguation server, so it is Serializable.
 */
public class Mention implements Serializable {

	private static final long serialVersionUID = 1L;

	private String mention;

	private int charOffset;

	private String type;

	private int sentenceId;

	public Mention() {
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSentenceId() {
		return sentenceId;
	}

	public void setSentenceId(int sentenceId) {
		this.sentenceId = sentenceId;
	}
}
