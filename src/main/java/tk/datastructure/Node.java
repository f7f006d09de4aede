package tk.datastructure;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a document's knowledge graph: a phrase and every place it occurs in the document,
 * each as {character offset, length}.
 */
public class Node {

	private String nameNode;

	private List<int[]> indexes = new ArrayList<int[]>();

	public Node(String nameNode) {
		this.nameNode = nameNode;
	}

	public String getNameNode() {
		return nameNode;
	}

	public void setNameNode(String nameNode) {
		this.nameNode = nameNode;
	}

	public List<int[]> getIndexes() {
		return indexes;
	}
}
