package tk.calnovan;

import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javatools.datatypes.Pair;
import javatools.util.FileUtils;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.Settings;
import tk.lsh.rmi.LSHServerImpl;

public class Utils {

	public static String root = "./data/";

	public static List<String> getContent(String file) throws IOException {
		List<String> content = new ArrayList<String>();
		FileInputStream fis = new FileInputStream(file);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);

		try {
			while (true) {
				String line = bufReader.readLine();
				if (line == "" || line == null)
					break;
				content.add(line);
			}
		} finally {
			isr.close();
			fis.close();
		}
		return content;
	}

	public static void writeContent(String file, String content)
			throws IOException {
		BufferedWriter writer = FileUtils.getBufferedUTF8Writer(file);
		writer.write(content);
		writer.flush();
		writer.close();
	}

	/**
	 * Get the sorted, distinct token ids for the given text.
	 * 
	 * @param text
	 * @return
	 */
	public static int[] getTokens(String text) {
		Tokens tokens = TokenizerManager.parse("tmpFile", text, Tokenizer.type.pos, true);
		TIntHashSet set = new TIntHashSet();

		for (Token token : tokens) {
			set.add(DataStore.getIdForToken(token.getOriginal()));
		}

		// The set drops repeated ids, and the sort is needed by the merge in computeSimilarity.
		int[] toks = set.toArray();
		Arrays.sort(toks);
		return toks;
	}

	public static double computeSimilarity(int[] toks, int[] contexts) {
		if (toks == null || contexts == null || toks.length == 0 || contexts.length == 0)
			return 0;
		int j = 0;
		double d = 0;
		for (int i = 0; i < toks.length; i++) {
			// Both arrays must be sorted ascending with distinct ids, as getTokens returns them. j
			// never moves back, so the walk is linear in the two lengths.
			while (j < contexts.length && contexts[j] < toks[i]) {
				j++;
			}
			if (j < contexts.length && contexts[j] == toks[i]) {
				d++;
			}
		}
		// Shared ids are divided by the smaller length, e.g. {1,3,5} and {3,5,7,9} share 2, giving
		// 2/3.
		return d / Math.min(toks.length, contexts.length);
	}
	
	public static double computeStringWordNetSimilarity(String relation, String rel) {
		return 0;
	}

	/**
	 * Computing similarity between two given strings. Given
	 * String given = <noun>'s <verb> <noun>, we produce
	 * set of verbs relation to that given noun and compare to the verbs from
	 * the given string.
	 * 
	 * Otherwise, we just collect verbs of both strings and compare the union
	 * set.
	 * 
	 * @param relation
	 * @param rel
	 * @return Jaccard similarity value.
	 */
	public static double computeStringSemanticSimilarity(String relation,
			String rel) {
		Tokens tokens = TokenizerManager.parse("tmpFile", relation,
				Tokenizer.type.pos, true);
		Tokens toks = TokenizerManager.parse("tmpFile", rel, Tokenizer.type.pos,
				true);

		if (toks.getToken(0).getOriginal().equalsIgnoreCase("be")) {
			return 1.0;
		}

		// Detect noun if the given string is in the following pattern :
		// <noun>'s <verb> <noun>
		String givenNoun = null;
		// Later nouns overwrite earlier ones, so the last noun after the first token is kept.
		for (int i = 1; i < toks.size(); i++) {
			Token token = toks.getToken(i);
			if (token.getPOS().toLowerCase().startsWith("n")) {
				givenNoun = token.getOriginal();
			}
		}

		Set<String> set = new HashSet<>();

		int count1 = 0;
		int count2 = 0;
		/*
		 * Get all verbs from command (that could be token with multiple words
		 * (such as consisting of, etc.)
		 */
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.getToken(i);

			if (token.getPOS().toLowerCase().startsWith("v")) {
				String verb = token.getOriginal();
				int j = i + 1;
				// Following prepositions are appended, as in "consist of". The joined form only
				// reaches getRelatedVerbs, while the other branch uses the lemma.
				while (j < tokens.size()
						&& DataStore.isPreposition(tokens
								.getToken(j).getOriginal())) {
					verb += " " + tokens.getToken(j).getOriginal();
					j++;
				}

				if (givenNoun == null) {
					String lemma = token.getLemma();
					set.add(lemma);
				} else {
					Set<String> relVerbs = DataStore
							.getRelatedVerbs(verb, givenNoun);
					set.addAll(relVerbs);
				}

				count1++;
			}
		}

		double match = 0;

		/*
		 * Get all verbs from sentence
		 */
		for (int i = 0; i < toks.size(); i++) {
			Token token = toks.getToken(i);

			if (token.getPOS().toLowerCase().startsWith("v")) {
				String verb = token.getOriginal();
				int j = i + 1;
				while (j < toks.size()
						&& DataStore.isPreposition(toks
								.getToken(j).getOriginal())) {
					verb += " " + toks.getToken(j).getOriginal();
					j++;
				}

				if (givenNoun != null) {
					Set<String> relVerbs = DataStore
							.getRelatedVerbs(verb, givenNoun);
					for (String relVerb : relVerbs) {
						if (set.contains(relVerb)) {
							match++;
							// Each verb of the sentence adds at most one match, however many
							// related verbs hit the set.
							break;
						}
					}
				} else {
					String lemma = token.getLemma();
					if (set.contains(lemma)) {
						match++;
					}
				}
				count2++;
			}
		}

		// Matches over the union of verb counts, e.g. 2 and 3 verbs with 1 match give 1/(2+3-1) =
		// 0.25.
		double d = match / (count1 + count2 - match);

		if (Double.isNaN(d) || Double.isInfinite(d)) {
			d = 0;
		}
		// A zero result, including no verbs on either side, becomes Settings.EPS, so this method
		// never returns exactly 0.
		if (d == 0) {
			d = Settings.EPS;
		}
		return d;
	}

	
	public static double computeStringWordVecSimilarity(String relation, String rel) {
		return 0;
	}
	
	
	/**
	 * Collects all words similar to a given word whose similarity exceeds the threshold.
	 * @param word
	 * @param threshold
	 * @return
	 */
	public static TObjectDoubleHashMap<String> getSimilarWords(String word, double threshold) {
		TObjectDoubleHashMap<String> res = new TObjectDoubleHashMap<>();
		LSHServerImpl.ExecutorTask et = new LSHServerImpl.ExecutorTask(word);
		Thread thread = new Thread(et);
		thread.start();
		try {
			// Waits at most 30 seconds. The output is read even when the task was interrupted, so
			// it may be partial.
			thread.join(30000L);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (thread.isAlive()) {
			// could not finish
			thread.interrupt();
		}
		String output = et.getOutput();
		String[] lines = output.split("\n");

		for (int i = 0; i < lines.length; i++) {
			if (lines[i] == null || lines[i].equalsIgnoreCase("null")|| lines[i].equalsIgnoreCase(""))
				continue;
			if(lines[i].startsWith("Word:"))
				continue;
			try {
				// Lines are expected as word, two tabs, score. Lines that fail to split or parse
				// are skipped by the empty catch.
				String[] fields = lines[i].trim().split("\t\t");
				double d = Double.parseDouble(fields[1]);
				// The threshold is exclusive.
				if (d > threshold) {
					res.put(fields[0], d);
				}
			} catch (Exception e) {
			}
		}
		return res;
	}

	/**
	 * Computing similarity between two given strings. Compute directly based on
	 * #matching of tokens.
	 * 
	 * @param relation
	 * @param rel
	 * @return Jaccard similarity value.
	 */
	public static double computeStringSimilarity(String relation, String rel) {
		Set<String> tokens = new HashSet<>(Arrays.asList(relation.toLowerCase().replaceAll("_", " ")
				.split(" ")));
		Set<String> toks = new HashSet<>(Arrays.asList(rel.toLowerCase().replaceAll("_", " ").split(" ")));
		int match = 0;
		for (String token : tokens) {
			for (String tok : toks) {
				if (token.equalsIgnoreCase(tok)) {
					match++;
				}
			}
		}

		// Each distinct word counts once, e.g. "born_in" against "born in city" gives 2/(2+3-2).
		return ((double) match) / (tokens.size() + toks.size() - match);
	}

	public static List<Pair<Integer, Integer>> getNounPhrase(String text,
			Tokens allTokens, int beginToken, int numTokens) {
		List<Pair<Integer, Integer>> names = new ArrayList<>();
		int i = beginToken;
		while (i < beginToken + numTokens) {
			Token token = allTokens.getToken(i);
			if (isInNounPhrase(token)) {
				int j = i + 1;
				// extend the phrase, also across an apostrophe followed by a noun-phrase token
				while (j < beginToken + numTokens
						&& (isInNounPhrase(allTokens.getToken(j)) || (allTokens
								.getToken(j).getOriginal().equalsIgnoreCase("'")
								&& j + 1 < beginToken + numTokens && isInNounPhrase(allTokens
								.getToken(j + 1)))))
					j++;
				// Pair of start index and exclusive end index into allTokens.
				names.add(new Pair<Integer, Integer>(i, j));
				i = j;
			} else
				i++;
		}
		return names;
	}

	private static boolean isInNounPhrase(Token token) {
		// Noun tags, numbers, capitalised adjectives and "'s" all count as part of a noun phrase.
		if (token.getPOS().startsWith("N")
				|| token.getPOS().equalsIgnoreCase("CD"))
			return true;

		if (token.getPOS().equalsIgnoreCase("JJ")
				&& WordFormUtils.isUpperCase(token.getOriginal()))
			return true;

		if (token.getOriginal().equalsIgnoreCase("'s")) {
			return true;
		}

		return false;
	}
}
