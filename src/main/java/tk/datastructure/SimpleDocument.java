package tk.datastructure;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;
import tk.calnovan.Utils;

/**
 * A text and its knowledge graph: the noun phrases of the text that hold a concept of interest.
 */
public class SimpleDocument {

	protected String text;

	public SimpleDocument(String text) {
		this.text = text;
	}

	/**
	 * One node per distinct noun phrase that contains a token of conceptsOfInterest, with the
	 * {offset, length} of each of its occurrences in the text; at most limit nodes, in the order
	 * of their first occurrence.
	 */
	public List<Node> getKnowledgeGraph(Set<String> conceptsOfInterest, int limit) {
		Tokens tokens = TokenizerManager.parse("tmpFile", text, Tokenizer.type.pos, true);
		Map<String, Node> nodes = new LinkedHashMap<String, Node>();
		for (Pair<Integer, Integer> phrase : Utils.getNounPhrase(text, tokens, 0, tokens.size())) {
			boolean ofInterest = false;
			for (int i = phrase.first; i < phrase.second; i++) {
				ofInterest |= conceptsOfInterest.contains(tokens.getToken(i).getOriginal());
			}
			if (!ofInterest) {
				continue;
			}
			int offset = tokens.getToken(phrase.first).getBeginIndex();
			String name = text.substring(offset, tokens.getToken(phrase.second - 1).getEndIndex());
			Node node = nodes.get(name);
			if (node == null) {
				if (nodes.size() == limit) {
					continue;
				}
				node = new Node(name);
				nodes.put(name, node);
			}
			node.getIndexes().add(new int[] { offset, name.length() });
		}
		return new ArrayList<Node>(nodes.values());
	}
}
