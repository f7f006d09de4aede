package mpi.tokenizer.data;

import java.io.StringReader;
import java.util.List;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.TaggedWord;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.process.Morphology;
import edu.stanford.nlp.tagger.maxent.MaxentTagger;

/**
 * Tokenises with the same DocumentPreprocessor the callers run beside it, so both give the
 * same tokens; a POS parse tags each sentence with the english-left3words tagger of the CoreNLP
 * models jar and lemmatises with Morphology.
 */
public class TokenizerManager {

	public static String taggerModel = "edu/stanford/nlp/models/pos-tagger/english-left3words-distsim.tagger";

	private static MaxentTagger tagger;

	private static synchronized MaxentTagger getTagger() {
		if (tagger == null) {
			try {
				tagger = new MaxentTagger(taggerModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return tagger;
	}

	/**
	 * Offsets are character offsets into text. docId and the last flag are not used.
	 */
	public static Tokens parse(String docId, String text, Tokenizer.type mode, boolean flag) {
		Tokens tokens = new Tokens();
		for (List<HasWord> sentence : new DocumentPreprocessor(new StringReader(text))) {
			List<TaggedWord> tagged = null;
			if (mode == Tokenizer.type.pos) {
				tagged = getTagger().tagSentence(sentence);
			}
			for (int i = 0; i < sentence.size(); i++) {
				CoreLabel label = (CoreLabel) sentence.get(i);
				String original = text.substring(label.beginPosition(), label.endPosition());
				String pos = null;
				String lemma = null;
				if (tagged != null) {
					pos = tagged.get(i).tag();
					lemma = Morphology.lemmaStatic(label.word(), pos);
				}
				tokens.addToken(new Token(original, label.beginPosition(), label.endPosition(), pos, lemma));
			}
		}
		return tokens;
	}

}
