package jallelix;

import java.util.ArrayList;
import java.util.List;

import tk.calnovan.wrapper.StanfordNERWapper;
import tk.datastructure.Name;
import tk.datastructure.SimpleDocument;

/**
 * A document with its knowledge graph (SimpleDocument) and its Stanford NER labels.
 */
public class JALLELIXDocument extends SimpleDocument {

	private String text;

	public JALLELIXDocument(String text) {
		super(text);
		this.text = text;
	}

	/**
	 * The NER label of each token of the text, in token order ("O" outside names), from the model
	 * StanfordNERWapper.model names.
	 */
	public List<String> getNERTypes() {
		List<String> res = new ArrayList<String>();
		for (Name name : StanfordNERWapper.getTokenNames(text)) {
			res.add(name.getType());
		}
		return res;
	}
}
