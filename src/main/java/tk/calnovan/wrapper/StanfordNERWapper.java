/*
 * Labels text with a Stanford CRF NER model and converts the result to Name objects holding
 * surface text, start offset and label. The static classifier is loaded from model by loadNERModel
 * or on the first call of either getter. getNames merges runs of equally labeled tokens into one
 * name, while getTokenNames returns one Name per token.
 */
package tk.calnovan.wrapper;

import edu.stanford.nlp.ie.crf.CRFClassifier;
import edu.stanford.nlp.ie.crf.CRFCliqueTree;
import edu.stanford.nlp.ling.CoreAnnotations;
import edu.stanford.nlp.ling.CoreLabel;

import java.util.ArrayList;
import java.util.List;

import tk.datastructure.Name;

/**
 * Wrapper for Stanford NER
 * 
 */
public class StanfordNERWapper {
	/**
	 * Read only when the classifier is first loaded; changing it later does not affect a
	 * classifier already loaded.
	 */
	public static String model = "./data/models/ner.model.custom.ser.gz";
	
	private static CRFClassifier<CoreLabel> classifier;
	
	public static void loadNERModel(){
		classifier = CRFClassifier.getClassifierNoExceptions(model);
	}
	
	/**
	 * Obtain the set of names using Stanford NER
	 * 
	 * @param text
	 *            input text
	 * @return set of names
	 */
	public static List<Name> getNames(String text) {
		if(classifier==null){
			classifier = CRFClassifier.getClassifierNoExceptions(model);
		}
		
		List<Name> names = new ArrayList<Name>();

		List<List<CoreLabel>> out = classifier.classify(text);
		// classify returns one list of labeled tokens per sentence; their begin and end positions
		// are character offsets into text.
		for (List<CoreLabel> cl : out) {
			CRFCliqueTree<String> cliqueTree = classifier.getCliqueTree(cl);

			int i = 0;
			while (i < cliqueTree.length()) {
				CoreLabel word = cl.get(i);
				// Tokens labeled "O" lie outside any name and are skipped.
				if (word.get(CoreAnnotations.AnswerAnnotation.class).equalsIgnoreCase("O")) {
					i++;
					continue;
				}

				// j stops at the first token whose label differs from the run's label, compared
				// case-insensitively.
				int j = i;
				for (j = i; j < cl.size(); j++) {
					if (cl.get(j).get(CoreAnnotations.AnswerAnnotation.class).equalsIgnoreCase(
							word.get(CoreAnnotations.AnswerAnnotation.class))) {
						continue;
					}

					break;
				}

				// Following tokens made only of I, X and V are appended whatever their label, e.g.
				// "Louis" PERSON then "XIV" O gives the name "Louis XIV". isRomanNumeral also
				// returns true for an empty string.
				while (j < cl.size()) {
					String tokenText = text.substring(cl.get(j).beginPosition(), cl
							.get(j).endPosition());
					if (isRomanNumeral(tokenText)) {
						j++;
						continue;
					}

					break;
				}

				String span = text.substring(word.beginPosition(), cl.get(j - 1)
						.endPosition());

				Name name = new Name(span, word.beginPosition(), span, word
						.get(CoreAnnotations.AnswerAnnotation.class));
				names.add(name);

				// Resuming at j keeps the absorbed numerals out of the next name.
				i = j;
			}
		}

		return names;
	}

	/**
	 * Obtain the tokens which are identified using NER
	 * 
	 * @param text
	 *            text to process
	 * @return list of tokens annotated by NER
	 */
	public static List<Name> getTokenNames(String text) {
		// Unlike getNames, every token is returned with its own label, "O" tokens included.
		if(classifier==null){
			classifier = CRFClassifier.getClassifierNoExceptions(model);
		}

		List<Name> names = new ArrayList<Name>();

		List<List<CoreLabel>> out = classifier.classify(text);
		for (List<CoreLabel> cl : out) {
			CRFCliqueTree<String> cliqueTree = classifier.getCliqueTree(cl);

			for (int i = 0; i < cliqueTree.length(); i++) {
				CoreLabel word = cl.get(i);

				String tokenText = text.substring(word.beginPosition(),
						word.endPosition());

				Name name = new Name(tokenText, word.beginPosition(), tokenText, word
						.get(CoreAnnotations.AnswerAnnotation.class));
				names.add(name);
			}
		}

		return names;
	}
	
	private static boolean isRomanNumeral(String s) {
		if (s == null) {
			return false;
		}

		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);

			if (ch != 'I' && ch != 'X' && ch != 'V') {
				return false;
			}
		}

		return true;
	}

	public static void main(String[] args) throws Exception {

	}
	
	
}
