package mpi.aida.data;

/**
 * A name found in a text, as tk.datastructure.Mention holds it (surface text, character offset,
 * type), with the number of its sentence. Sent to and from the disambiguation server.
 */
public class Mention extends tk.datastructure.Mention {

	private static final long serialVersionUID = 1L;

	private int sentenceId;

	public int getSentenceId() {
		return sentenceId;
	}

	public void setSentenceId(int sentenceId) {
		this.sentenceId = sentenceId;
	}
}
