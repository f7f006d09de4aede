package tklib.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import tklib.TextUtils;

/**
 * Text utilities over word lists. The properties file names the lists, which are read on first
 * use (UTF-8, TAB-separated, compared in lower case):
 * <ul>
 * <li>stopwords, english.words, people.related.nouns, negation.words: one word per line;</li>
 * <li>noun.verbs: "noun verb", a noun and the verb it derives from, e.g. "singer sing";</li>
 * <li>inverse.nouns: "noun inverse [inverse]...", each pair read in both directions.</li>
 * </ul>
 * A list that cannot be read prints a stack trace and stays empty.
 */
public class TKTextUtils implements TextUtils {

	private final Properties properties = new Properties();
	private final Map<String, Set<String>> wordLists = new HashMap<>();
	private Map<String, String> noun2verb;
	private Map<String, String> verb2noun;
	private Map<String, Set<String>> noun2inverses;

	public TKTextUtils(String propertiesFile) {
		try (Reader reader = new InputStreamReader(new FileInputStream(propertiesFile), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** The lower-cased words of the list the key names. */
	private synchronized Set<String> words(String key) {
		Set<String> words = wordLists.get(key);
		if (words == null) {
			words = new HashSet<>();
			for (String[] fields : WikipediaKnowledgeBase.rows(properties, key))
				words.add(fields[0].toLowerCase());
			wordLists.put(key, words);
		}
		return words;
	}

	private synchronized void loadRelations() {
		if (noun2verb != null)
			return;
		verb2noun = new HashMap<>();
		Map<String, String> verbs = new HashMap<>();
		for (String[] fields : WikipediaKnowledgeBase.rows(properties, "noun.verbs")) {
			verbs.put(fields[0], fields[1]);
			verb2noun.putIfAbsent(fields[1], fields[0]);
		}
		noun2inverses = new HashMap<>();
		for (String[] fields : WikipediaKnowledgeBase.rows(properties, "inverse.nouns")) {
			for (int i = 1; i < fields.length; i++) {
				noun2inverses.computeIfAbsent(fields[0], k -> new HashSet<>()).add(fields[i]);
				noun2inverses.computeIfAbsent(fields[i], k -> new HashSet<>()).add(fields[0]);
			}
		}
		noun2verb = verbs;
	}

	@Override
	public boolean isNumber(String word) {
		return word.matches("[+-]?\\d+([.,]\\d+)*");
	}

	@Override
	public boolean isWord(String word) {
		return word.matches("\\p{L}+");
	}

	@Override
	public boolean isFirstCharacterUppercase(String word) {
		return !word.isEmpty() && Character.isUpperCase(word.charAt(0));
	}

	@Override
	public boolean isUppercase(String word) {
		return !word.equals(word.toLowerCase()) && word.equals(word.toUpperCase());
	}

	@Override
	public boolean isStopWords(String word) {
		return words("stopwords").contains(word.toLowerCase());
	}

	@Override
	public boolean isEnglishWord(String word) {
		return words("english.words").contains(word.toLowerCase());
	}

	@Override
	public boolean isPersonRelatedWord(String word) {
		return words("people.related.nouns").contains(word.toLowerCase());
	}

	@Override
	public String getRelatedVerbFromNoun(String noun) {
		loadRelations();
		return noun2verb.get(noun.toLowerCase());
	}

	@Override
	public String getRelatedNounFromVerb(String verb) {
		loadRelations();
		return verb2noun.get(verb.toLowerCase());
	}

	@Override
	public Set<String> getInverseNouns(String noun) {
		loadRelations();
		Set<String> nouns = noun2inverses.get(noun.toLowerCase());
		return nouns == null ? new HashSet<>() : nouns;
	}

	@Override
	public boolean[] getStyles(List<String> tokens) {
		// 2 all upper case, 1 capitalised, 0 lower case, -1 no letter first; the sentence takes the
		// lowest style of its words.
		int[] styles = new int[tokens.size()];
		int sentence = 2;
		for (int i = 0; i < styles.length; i++) {
			String token = tokens.get(i);
			if (token.isEmpty() || !Character.isLetter(token.charAt(0)))
				styles[i] = -1;
			else
				styles[i] = isUppercase(token) ? 2 : isFirstCharacterUppercase(token) ? 1 : 0;
			if (styles[i] >= 0)
				sentence = Math.min(sentence, styles[i]);
		}
		boolean[] special = new boolean[styles.length];
		for (int i = 0; i < special.length; i++)
			special[i] = styles[i] > sentence;
		return special;
	}

	@Override
	public boolean containNegativeInformation(List<String> tokens) {
		for (String token : tokens)
			if (words("negation.words").contains(token.toLowerCase()))
				return true;
		return false;
	}
}
