package tklib;

import java.util.List;
import java.util.Set;

/**
 * Word tests and word relations used when reading text.
 */
public interface TextUtils {

	/** A number such as "42", "-3.5" or "1,000". */
	boolean isNumber(String word);

	/** Letters only. */
	boolean isWord(String word);

	/** Starts with an upper-case letter. */
	boolean isFirstCharacterUppercase(String word);

	/** Has a letter and no lower-case letter, e.g. "ABBA". */
	boolean isUppercase(String word);

	/** A stop word, in any case. */
	boolean isStopWords(String word);

	/** An English dictionary word, in any case. */
	boolean isEnglishWord(String word);

	/** A noun that names a person by role, e.g. "singer" or "founder". */
	boolean isPersonRelatedWord(String word);

	/** The verb a noun derives from, e.g. "singer" gives "sing"; null if none is known. */
	String getRelatedVerbFromNoun(String noun);

	/** The first noun derived from the verb, e.g. "sing" gives "singer"; null if none is known. */
	String getRelatedNounFromVerb(String verb);

	/** The nouns for the other side of the relation, e.g. "parent" gives {"child"}; empty if none. */
	Set<String> getInverseNouns(String noun);

	/**
	 * One flag per token: true when its case stands out from the sentence, i.e. a capitalised or
	 * all-upper-case word in a lower-case sentence, or an all-upper-case word in a capitalised one.
	 */
	boolean[] getStyles(List<String> tokens);

	/** True when a token is a negation word such as "not" or "never". */
	boolean containNegativeInformation(List<String> tokens);
}
