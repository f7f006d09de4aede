package tk.datastructure;

/**
 * A name found in a text at a character offset: a wiki link with its target as ground truth, or
 * a span that NER labelled with a type.
 */
public class Name {

	private String name;

	private int offset;

	private String groundTruth;

	private String type;

	public Name(String name, int offset) {
		this.name = name;
		this.offset = offset;
	}

	public Name(String name, int offset, String groundTruth, String type) {
		this(name, offset);
		this.groundTruth = groundTruth;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getOffset() {
		return offset;
	}

	public String getGroundTruth() {
		return groundTruth;
	}

	public void setGroundTruth(String groundTruth) {
		this.groundTruth = groundTruth;
	}

	public String getType() {
		return type;
	}
}
