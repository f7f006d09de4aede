/*
 * Keeps the program's lookup tables in static fields and fills each one from a tab-separated data
 * file, or from WordNet through JWI and WS4J, the first time a getter needs it. Each getter checks
 * its field for null, runs a loader, then answers from memory; load failures are printed, not
 * rethrown. Some loaders fill several fields together and call other getters, so one first call
 * can start a chain: the predicate index reads the token dictionary, and the synonym loader reads
 * the predicate index. Knowledge-base and text-utility questions go to two helpers built at class
 * initialisation, and mention lookups normalise the text before resolving its id.
 */
package tk.calnovan;

import basics.Normalize;

import edu.cmu.lti.lexical_db.ILexicalDatabase;
import edu.cmu.lti.lexical_db.NictWordNet;
import edu.cmu.lti.lexical_db.data.Concept;
import edu.cmu.lti.ws4j.Relatedness;
import edu.cmu.lti.ws4j.RelatednessCalculator;
import edu.cmu.lti.ws4j.impl.WuPalmer;
import edu.cmu.lti.ws4j.util.WS4JConfiguration;
import edu.mit.jwi.Dictionary;
import edu.mit.jwi.IDictionary;
import edu.mit.jwi.item.IIndexWord;
import edu.mit.jwi.item.ISynset;
import edu.mit.jwi.item.IWord;
import edu.mit.jwi.item.IWordID;
import edu.mit.jwi.item.POS;

import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.map.hash.TIntDoubleHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javatools.datatypes.Pair;

import tk.Settings;

import tklib.BasicKnowledgeBase;
import tklib.TextUtils;
import tklib.impl.TKTextUtils;
import tklib.impl.WikipediaKnowledgeBase;

public class DataStore {

	private static Set<String> stopwords;
	private static String mentionEntitiesPath = Settings.MENTION_ENTITY;
	/**
	 * Mention id to the entity ids from its mention-entity line, in file order. It is filled
	 * together with priors by one loading loop, which each mention getter carries its own copy of,
	 * so whichever runs first fills both tables.
	 */
	private static TIntObjectHashMap<int[]> mention2entities;
	
	private static BasicKnowledgeBase kb;
	private static TextUtils util;
	
	private static ILexicalDatabase db;
	private static RelatednessCalculator wup;

	private static Map<String, Set<String>> word2predicates;
	private static Set<String> predicates;
	
	
	/**
	 * Mention id to a map from entity id to the weight that follows it on the same line; the top-K
	 * methods rank entities by it and getEntityPriors returns it whole.
	 */
	private static TIntObjectHashMap<TIntDoubleHashMap> priors;
	static {
		// Built from kb.properties when the class is initialised, before any getter runs; the
		// entity, type and text-utility methods below delegate to these two objects.
		kb = new WikipediaKnowledgeBase("kb.properties");
		util = new TKTextUtils("kb.properties");
	}
	
	/**
	 * Normalised mention text to mention id; getIdForMention looks keys up as given, so callers
	 * normalise first.
	 */
	private static TObjectIntHashMap<String> mention2id;
	/**
	 * Entity id to the token ids taken from the odd-numbered fields of its line; see
	 * loadEntityTokens.
	 */
	private static TIntObjectHashMap<int[]> entityTokens;
	/**
	 * Token text to token id and the reverse. Both read the same token dictionary, but each has
	 * its own loader, so loading one does not fill the other.
	 */
	private static TObjectIntHashMap<String> token2Id;
	private static TIntObjectHashMap<String> id2token;
	
	/**
	 * Left entity to translated predicate to right entities, from loadYagoFacts; yagoPredicates
	 * holds every translated predicate name and gates isYagoFact.
	 */
	private static Map<String, Map<String, Set<String>>> entity2yagoFacts;
	private static Set<String> yagoPredicates;
	/**
	 * Last word of a simVerb phrase, then the rest of a phrase, then the phrases linked to it;
	 * built in getRelatedVerbs.
	 */
	private static Map<String, Map<String, Set<String>>> verb2relVerbs;
	private static Map<String, Set<String>> verb2antonyms;
	/**
	 * Synonym key to its synonyms, filled by three passes in loadVerbSysnonyms, where a later pass
	 * overwrites an equal key.
	 */
	private static Map<String, Set<String>> word2synonyms;
	/**
	 * Text before the first '#' of a verb synonym key to the whole key.
	 */
	private static Map<String, String> verb2sense;
	
	private static Set<String> prepositions;
	
	/**
	 * Word to a map of related tokens and their scores, read from wordvec_simwords.
	 */
	private static Map<String, TObjectDoubleHashMap<String>> pred2wordVecRelTokens;
	
	/**
	 * Scores for a predicate-id pair in the order the file gives it; both maps share keys, and
	 * getters try the reversed pair when the given order is absent.
	 */
	private static TObjectDoubleHashMap<Pair<Integer, Integer>> predicatePair2sim;
	private static TObjectDoubleHashMap<Pair<Integer, Integer>> predicatePair2overlapSim;
	/**
	 * Symmetric: every simVerb line is stored in both directions, with spaces replaced by
	 * underscores.
	 */
	private static Map<String, Set<String>> pred2simPredicates;
	
	/**
	 * Entity id to category ids; id2category turns a category id back into its name.
	 */
	private static TIntObjectHashMap<int[]> entity2categories;
	private static TIntObjectHashMap<String> id2category;
	private static Set<String> countries;
	/**
	 * Entity id to a code from 1 to 4, decoded to a type name by getNETypeForEntity.
	 */
	private static TIntIntHashMap entity2netype;
	/**
	 * Indexed by code minus one in getNETypeFromId, so code 1 is PERSON and code 5 is UNKNOWN.
	 */
	private static String[] types = { "PERSON", "LOCATION", "ORGANIZATION", "MISC", "UNKNOWN" };
	
	/**
	 * Predicate index filled by loadPredicateIndex; only names that pass its filters get ids here.
	 */
	private static TIntObjectHashMap<String> id2predicate;
	private static TObjectIntHashMap<String> predicate2id;
	/**
	 * Predicate id to the share of each (left type, right type) pair; see getTypeStatistics for
	 * the 0.01 cut.
	 */
	private static TIntObjectHashMap<TObjectDoubleHashMap<Pair<Integer, Integer>>> predId2typestatistic;
	/**
	 * (left type, right type) to the share of each predicate id; see getPredicateStatistics.
	 */
	private static Map<Pair<Integer, Integer>, TIntDoubleHashMap> typePair2predstatistic;
	/**
	 * Predicate id to the fields after the id on its word-sense line.
	 */
	private static TIntObjectHashMap<String[]> predId2wordsense;
	private static TIntIntHashMap predId2count;
	/**
	 * Cluster membership in both directions, filled together by loadPredIdClusterId.
	 */
	private static TIntIntHashMap predId2clusterId;
	private static TIntObjectHashMap<TIntHashSet> clusterId2predIds;
	/**
	 * Ids of indexed predicates whose last underscore token is a preposition.
	 */
	private static TIntHashSet predicateWithPreposition;
	/**
	 * Token id to the ids of indexed predicates containing that token; a token's '$' suffix is
	 * dropped before its id is looked up.
	 */
	private static TIntObjectHashMap<TIntHashSet> tokenId2predIds;
	
	private static String englishWordsFile = "./data/yago/english_words";
	
	/**
	 * Filled from the lemma::surface entries of the raw predicate file. p2lemma maps the first
	 * surface token to its lemma, lemma2p maps the lemma to that token, and for a repeated key the
	 * last line read wins.
	 */
	private static Map<String, String> p2lemma;
	private static Map<String, String> lemma2p;
	
	/**
	 * Entity name to 1 for male, 0 otherwise.
	 */
	private static TObjectIntHashMap<String> entity2gender;
	private static List<String> domains;
	private static TObjectIntHashMap<String> relation2id;
	private static TIntObjectHashMap<String> id2relation;
	
	
	/**
	 * Radix of the packed linguistic feature: the low part holds relId*2+position, so a value
	 * decodes correctly only while that part is below M.
	 */
	private static long M = 20000;
	
	/**
	 * Packs three ints into one long. Example: relId 5, tokenId 3 and position 1 give 20000*3 + 10
	 * + 1 = 60011. Position must be 0 or 1 and relId below 10000, or the low part spills into the
	 * token part.
	 */
	public static long encodeLingFeature(int relId, int tokenId, int position) {
		return M * tokenId + relId * 2 + position;
	}
	
	/**
	 * Inverse of encodeLingFeature, returning token id, relation id and position in that order.
	 * Example: 60011 gives 60011/20000 = 3 with remainder 11, then 11/2 = 5 and 11%2 = 1, so {3,
	 * 5, 1}.
	 */
	public static int[] decodeLingFeature(long lingFeature) {
		int[] res = new int[3];
		res[0] = (int) (lingFeature / M);
		int relAndPosition = (int) (lingFeature % M);
		res[1] = relAndPosition / 2;
		res[2] = relAndPosition % 2;
		return res;
	}
	
	/**
	 * Reads the relation dictionary, one 'relation<TAB>id' per line, into both directions on first
	 * use; getRelationForId has the same loader, so either call fills both maps. An unknown
	 * relation yields the map's no-entry value.
	 */
	public static int getIdForRelation(String relation) {
		if (relation2id == null) {
			try {
				System.out.println("Loading relation-dictionary...");
				relation2id = new TObjectIntHashMap<String>();
				id2relation = new TIntObjectHashMap<String>();
				for (String line : Utils.getContent(Settings.DEPENDENCY_RELATION_DICTIONARY)) {
					String[] fields = line.split("\t");
					int id = Integer.parseInt(fields[1]);
					relation2id.put(fields[0], id);
					id2relation.put(id, fields[0]);
				}
				System.out.println("Relation-dictionary loaded!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return relation2id.get(relation);
	}
	
	
	/**
	 * Reverse lookup of getIdForRelation; returns null for an id that is not in the dictionary.
	 */
	public static String getRelationForId(int relId) {
		if (id2relation == null) {
			try {
				System.out.println("Loading relation-dictionary...");
				relation2id = new TObjectIntHashMap<String>();
				id2relation = new TIntObjectHashMap<String>();
				for (String line : Utils.getContent(Settings.DEPENDENCY_RELATION_DICTIONARY)) {
					String[] fields = line.split("\t");
					int id = Integer.parseInt(fields[1]);
					relation2id.put(fields[0], id);
					id2relation.put(id, fields[0]);
				}
				System.out.println("Relation-dictionary loaded!");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return id2relation.get(relId);
	}
	
	/**
	 * Returns the domains file as a list of lines, read once and cached.
	 */
	public static List<String> getDomains() {
		if (domains == null) {
			try {
				domains = Utils.getContent(Settings.DOMAINS);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return domains;
	}

	/**
	 * Reads the gender facts file once. The first and last character of the entity field are cut
	 * off before the entity is stored. The result is 1 only for '<male>', compared ignoring case,
	 * so 0 covers every other value; an entity missing from the file gets the map's no-entry
	 * value.
	 */
	public static int getGender(String entity) {
		if (entity2gender == null) {
			try {
				entity2gender = new TObjectIntHashMap<String>();

				FileInputStream fis = new FileInputStream(Settings.GENDER_FACTS);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					String[] fields = line.split("\t");
					int gender = fields[1].equalsIgnoreCase("<male>") ? 1 : 0;
					String name = fields[0].substring(1, fields[0].length() - 1);
					entity2gender.put(name, gender);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return entity2gender.get(entity);
	}
	
	public static String getTypeFromId(int id) { return kb.getTypeFromId(id); }
	
	public static int getIdForType(String type) {
		return kb.getIdForType(type); }
	
	public static boolean isNamedEntity(String entity) { return kb.isNamedEntity(entity); }

	/**
	 * Writes to the English words file, in sorted order, the lower-cased known tokens that WordNet lists
	 * and that are not person names.
	 */
	private static void gatherEnglishWords() throws IOException {
		// Lower-cased person names; a token matching one is skipped even when WordNet knows it.
		Set<String> words = new HashSet<>();
		for (String line : Utils.getContent("./data/yago/personNames")) {
			words.add(line.toLowerCase());
		}
		PrintWriter writer = new PrintWriter(englishWordsFile, "UTF-8");

		// makes sure token2Id is loaded
		DataStore.getIdForToken("test");
		// The dictionary stays open through the whole token loop and is closed before writing,
		// because isWordNetWord queries it for each token.
		IDictionary dict = new Dictionary(new File("./data/wordnet/WordNet-3.1/WordNet-3.1/dict"));
		dict.open();
		int counter = 0;
		Set<String> wordSet = new HashSet<>();
		for (String token : token2Id.keySet()) {
			if (token.equalsIgnoreCase("player")) {
				System.out.println(token);
			}
			counter++;
			if (counter % 500000 == 0)
				System.out.println(counter);
			// Tokens are compared in lower case, so 'Player' and 'player' collapse into one output
			// word.
			String lower = token.toLowerCase();
			if (words.contains(lower)) {
				continue;
			}
			if (isWordNetWord(lower, dict)) {
				wordSet.add(lower);
			}
		}
		dict.close();
		String[] sorted = new String[wordSet.size()];
		int index = 0;
		for (String lower : wordSet) {
			sorted[index++] = lower;
		}
		// The set has already removed duplicates; sorting makes the output alphabetical.
		Arrays.sort(sorted);
		for (String lower : sorted) {
			writer.write(lower + "\n");
		}
		writer.close();
		System.out.println("Done");
	}

	/**
	 * A word counts as WordNet vocabulary when, under any of the four parts of speech, one of its
	 * senses has a sense entry and its synset holds a lemma that equals the word, ignoring case,
	 * and starts with a lowercase ASCII letter. Lemmas written only with a capital first letter,
	 * or starting with a digit, therefore do not qualify.
	 */
	private static boolean isWordNetWord(String word, IDictionary dict) {
		POS[] pos = { POS.NOUN, POS.VERB, POS.ADJECTIVE, POS.ADVERB };
		for (int i = 0; i < pos.length; i++) {
			IIndexWord idxWord = dict.getIndexWord(word, pos[i]);
			if (idxWord == null) {
				continue;
			}
			if (idxWord.getWordIDs() == null) {
				continue;
			}
			for (IWordID wordID : idxWord.getWordIDs()) {
				IWord entry = dict.getWord(wordID);
				if (entry == null) {
					continue;
				}
				if (entry.getSenseKey() == null) {
					continue;
				}
				// Senses without an entry in the sense index are skipped.
				if (dict.getSenseEntry(entry.getSenseKey()) == null) {
					continue;
				}
				ISynset synset = entry.getSynset();
				for (IWord iw : synset.getWords()) {
					String lemma = iw.getLemma();
					if (lemma.equalsIgnoreCase(word)) {
						char ch = lemma.charAt(0);
						if ('a' <= ch && ch <= 'z')
							return true;
					}
				}
			}
		}
		return false;
	}
	
	private static TLongHashSet getEntityPairIds(int tokenId) {
		
		return null;
	}
	
	/**
	 * Splits the phrase on spaces and underscores and intersects the entity-pair id sets of its
	 * tokens, stopping as soon as the running intersection is empty.
	 */
	private static TLongHashSet getEntityPairsForPhrase(String phrase) {
		String[] tokens = phrase.replaceAll("_", " ").split(" ");
		TLongHashSet set = getEntityPairIds(getIdForToken(tokens[0]));
		if (set.size() == 0) {
			return set;
		}
		for (int i = 1; i < tokens.length; i++) {
			TLongHashSet common = new TLongHashSet();
			TLongHashSet check = getEntityPairIds(getIdForToken(tokens[i]));
			for (long id : set.toArray()) {
				if (check.contains(id)) {
					common.add(id);
				}
			}
			set = common;
			if (set.size() == 0)
				return set;
		}
		return set;
	}

	public static double getPhrasePhraseSimilarity(String phraseL, String phraseR) {
		TLongHashSet set1 = getEntityPairsForPhrase(phraseL);
		TLongHashSet set2 = getEntityPairsForPhrase(phraseR);
		return getSetSetSimilarity(set1, set2);
	}
	
	/**
	 * Returns 1.0 as soon as the two sets share any id, and 0.0 otherwise, including when either
	 * set is empty; it is an overlap test, not a graded score.
	 */
	public static double getSetSetSimilarity(TLongHashSet set1, TLongHashSet set2) {
		for(long id : set1.toArray())
			if (set2.contains(id))
				return 1.0;
		return 0.0;
	}
	
	
	/**
	 * Returns the set stored in the index itself, so a caller that modifies it changes the index;
	 * a token without predicates gets a fresh empty set.
	 */
	public static TIntHashSet getPredicatesforTokenId(int tokenId) {
		if (tokenId2predIds == null) {
			try {
				loadPredicateIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (tokenId2predIds.containsKey(tokenId)) {
			return tokenId2predIds.get(tokenId);
		}
		return new TIntHashSet();
	}

	/**
	 * True only for indexed predicates whose last token isPreposition accepts.
	 */
	public static boolean isPredicateWithPreposition(int predId) {
		if (predicateWithPreposition == null) {
			try {
				loadPredicateIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return predicateWithPreposition.contains(predId);
	}
	
	/**
	 * Reads 'predId<TAB>clusterId' lines into both cluster maps at once. A predicate listed twice
	 * keeps its last cluster in predId2clusterId but stays in every cluster set it was added to.
	 */
	private static void loadPredIdClusterId() throws Exception {
		predId2clusterId = new TIntIntHashMap();
		clusterId2predIds = new TIntObjectHashMap<>();
		System.out.print("Loading predicate-cluster...");

		FileInputStream fis = new FileInputStream(Settings.PREDICATE_CLUSTER);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		int counter = 0;
		for (;;) {
			String line = bufReader.readLine();
			if (line == null)
				break;
			counter++;
			if (counter % 50000 == 0)
				System.out.print(counter + "...");
			String[] fields = line.split("\t");
			int predId = Integer.parseInt(fields[0]);
			int clusterId = Integer.parseInt(fields[1]);
			predId2clusterId.put(predId, clusterId);
			TIntHashSet predIds = clusterId2predIds.get(clusterId);
			if (predIds == null) {
				predIds = new TIntHashSet();
				clusterId2predIds.put(clusterId, predIds);
			}
			predIds.add(predId);
		}
		isr.close();
		fis.close();
		System.out.println("Done");
	}
	
	/**
	 * Cluster of a predicate; an unlisted predicate yields the map's no-entry value.
	 */
	public static int getClusterIdForPredicateId(int predId) {
		if (predId2clusterId == null) {
			try {
				loadPredIdClusterId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return predId2clusterId.get(predId);
	}
	
	/**
	 * Predicate ids of a cluster, or null for an unknown cluster; the returned set is the one the
	 * map holds.
	 */
	public static TIntHashSet getPredicateIdsForClusterId(int clusterId) {
		if (clusterId2predIds == null) {
			try {
				loadPredIdClusterId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return clusterId2predIds.get(clusterId);
	}

	/**
	 * Reads 'predId<TAB>count' lines once; an unknown id yields the map's no-entry value.
	 */
	public static int getCount(int predId) {
		if (predId2count == null) {
			predId2count = new TIntIntHashMap();
			System.out.print("Loading predicate-counter...");
			try {
				FileInputStream fis = new FileInputStream(Settings.PREDICATE_COUNTER);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				int counter = 0;
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					counter++;
					if (counter % 50000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					predId2count.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
				}
				isr.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("Done!");
		}
		return predId2count.get(predId);
	}

	/**
	 * Returns every field after the id on the predicate's word-sense line, in file order, or null
	 * for an unknown id.
	 */
	public static String[] getWordSenseForPredicateId(int predId) {
		if (predId2wordsense == null) {
			predId2wordsense = new TIntObjectHashMap<>();
			System.out.print("Loading predId2wordsense...");
			try {
				FileInputStream fis = new FileInputStream(Settings.PREDICATE_WORDSENSE);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				int counter = 0;
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					counter++;
					if (counter % 50000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					String[] tokens = new String[fields.length - 1];
					System.arraycopy(fields, 1, tokens, 0, tokens.length);
					predId2wordsense.put(Integer.parseInt(fields[0]), tokens);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("Done [" + predId2wordsense.size() + "]! ");
		}
		return predId2wordsense.get(predId);
	}

	/**
	 * Three passes fill the synonym tables. The first stores each verbsynonyms line under its
	 * first field and maps the text before its first '#' to that field. The second reads the same
	 * lines through getVBNVerbforLemma, which loads the predicate index if needed, and keys and
	 * fills the sets with the mapped token plus '#v#1'. The third adds nounsynonyms lines
	 * unchanged. A key repeated in a later pass replaces the earlier set.
	 */
	private static void loadVerbSysnonyms() throws Exception {
		word2synonyms = new HashMap<>();
		verb2sense = new HashMap<>();
		for (String line : Utils.getContent("./data/wordnet/verbsynonyms")) {
			String[] fields = line.split("\t");
			Set<String> set = new HashSet<>();
			for (int i = 1; i < fields.length; i++)
				set.add(fields[i]);
			word2synonyms.put(fields[0], set);

			String[] parts = fields[0].split("#");
			verb2sense.put(parts[0], fields[0]);
		}
		
		for (String line : Utils.getContent("./data/wordnet/verbsynonyms")) {
			String[] fields = line.split("\t");
			Set<String> set = new HashSet<>();
			for (int i = 1; i < fields.length; i++) {
				// Synonyms whose lemma has no recorded surface token are left out of the rewritten
				// set.
				String verb = getVBNVerbforLemma(fields[i].split("#")[0]);
				if (verb != null) {
					set.add(verb + "#v#1");
				}
			}
			String[] parts = fields[0].split("#");
			// A line whose key has no recorded surface token adds nothing in this pass.
			String key = getVBNVerbforLemma(parts[0]);
			if (key != null) {
				word2synonyms.put(key+"#v#1", set);
			}
		}

		for (String line : Utils.getContent("./data/wordnet/nounsynonyms")) {
			String[] fields = line.split("\t");
			Set<String> set = new HashSet<>();
			for (int i = 1; i < fields.length; i++)
				set.add(fields[i]);
			word2synonyms.put(fields[0], set);
		}
	}

	/**
	 * Maps a bare verb to its full synonym key, or null when none was read.
	 */
	public static String getVerbSense(String verb) {
		if (verb2sense == null) {
			try {
				loadVerbSysnonyms();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return verb2sense.get(verb);
	}
	
	/**
	 * Returns the stored set or a fresh empty set; the empty set is not stored, so adding to it
	 * has no effect on later calls.
	 */
	public static Set<String> getSynonyms(String word) {
		if (word2synonyms == null) {
			try {
				loadVerbSysnonyms();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (word2synonyms.containsKey(word)) {
			return word2synonyms.get(word);
		}
		return new HashSet<>();
	}

	/**
	 * Each line of the type statistics file is a predicate id followed by triples of left type,
	 * right type and count. The share of a pair is its count over the line's total, and only
	 * shares of at least 0.01 are kept. Example: counts 990, 5 and 5 give shares 0.99, 0.005 and
	 * 0.005, so only the first pair survives. Returns null for a predicate with no line.
	 */
	public static TObjectDoubleHashMap<Pair<Integer, Integer>> getTypeStatistics(int predicateId) {
		if (predId2typestatistic == null) {
			predId2typestatistic = new TIntObjectHashMap<>();
			System.out.print("Loading type statistic...");
			int counter = 0;
			try {
				FileInputStream fis = new FileInputStream(Settings.PREDICATE_TYPE_STATISTICS);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					counter++;
					if (counter % 20000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					// Counts sit at fields 3, 6, 9 and so on, the third item of each triple.
					int sum = 0;
					for (int i = 3; i < fields.length; i += 3)
						sum += Integer.parseInt(fields[i]);
					
					TObjectDoubleHashMap<Pair<Integer, Integer>> map = new TObjectDoubleHashMap<Pair<Integer, Integer>>();
					
					// Tracks the first pair with the highest share; a later pair with an equal
					// share does not replace it, because the comparison is strict.
					double maxProb = -1;
					Pair<Integer, Integer> bestpair = null;
					for (int i = 1; i < fields.length; i += 3) {
						Pair<Integer, Integer> pair = new Pair<Integer, Integer>(Integer.parseInt(fields[i]),
								Integer.parseInt(fields[i + 1]));
						double prob = Double.parseDouble(fields[i + 2]) / sum;
						if (maxProb < prob) {
							maxProb = prob;
							bestpair = pair;
						}
						if (prob >= 0.01)
							map.put(pair, prob);
					}
					// When no pair reaches 0.01, the single best pair is kept with its share, so a
					// line with at least one pair never yields an empty map. Example: 200 pairs of
					// count 1 give 0.005 each, and only the first is kept.
					if (maxProb < 0.01) {
						map.put(bestpair, maxProb);
					}
					predId2typestatistic.put(Integer.parseInt(fields[0]), map);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("Done!");
		}
		return predId2typestatistic.get(predicateId);
	}

	/**
	 * Each line of the predicate-entity statistics file is a left type, a right type and then
	 * pairs of predicate id and count. Only predicates present in the predicate index count, both
	 * in the total and in the result, so this call also loads that index. Shares below 0.01 are
	 * dropped as in getTypeStatistics. Returns null for a type pair with no line.
	 */
	public static TIntDoubleHashMap getPredicateStatistics(int typeL, int typeR) {
		if (typePair2predstatistic == null) {
			typePair2predstatistic = new HashMap<>();
			System.out.print("Loading pred statistic...");
			int counter = 0;
			try {
				FileInputStream fis = new FileInputStream(Settings.PREDICATE_ENTITY_STATISTICS);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					counter++;
					if (counter % 20000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					// At i = 3, 5 and so on, fields[i - 1] is the predicate id and fields[i] its
					// count. Example: counts 90 and 10, where only the first predicate is indexed,
					// give a total of 90 and a share of 1.0.
					int sum = 0;
					for (int i = 3; i < fields.length; i += 2)
						if (getPredicateForId(Integer.parseInt(fields[i - 1])) != null)
							sum += Integer.parseInt(fields[i]);

					TIntDoubleHashMap map = new TIntDoubleHashMap();
					double maxProb = -1;
					int bestPredId = -1;
					for (int i = 2; i < fields.length; i += 2) {
						int predId = Integer.parseInt(fields[i]);
						if (getPredicateForId(predId) != null) {
							double prob = Double.parseDouble(fields[i + 1]) / sum;
							if (maxProb < prob) {
								maxProb = prob;
								bestPredId = predId;
							}
							if (prob >= 0.01)
								map.put(predId, prob);
						}
					}
					// Same fallback as getTypeStatistics: the best predicate is kept when none
					// reaches 0.01. A line without a predicate of the index gives an empty map.
					if (maxProb < 0.01 && bestPredId != -1) {
						map.put(bestPredId, maxProb);
					}
					typePair2predstatistic.put(
							new Pair<Integer, Integer>(Integer.parseInt(fields[0]), Integer.parseInt(fields[1])), map);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("Done!");
		}
		return typePair2predstatistic.get(new Pair<Integer, Integer>(typeL, typeR));
	}

	/**
	 * Builds the predicate index in four passes. The first three read the raw predicate file to
	 * decide which names are allowed: the top names per leading token, count thresholds by length,
	 * and a blacklist that keeps one of two spellings. The last pass reads the predicate
	 * dictionary, takes ids from it, and registers every allowed name in the id maps, the token
	 * index and the preposition set. Tokens are resolved through getIdForToken, so the token
	 * dictionary is loaded here as well.
	 */
	private static void loadPredicateIndex() throws Exception {
		predicate2id = new TObjectIntHashMap<>();
		id2predicate = new TIntObjectHashMap<>();
		tokenId2predIds =  new TIntObjectHashMap<>();
		predicateWithPreposition = new TIntHashSet();
		p2lemma = new HashMap<>();
		lemma2p = new HashMap<>();
		// load
		System.out.print("Loading predicate index...");
		Set<String> predCounter = new HashSet<>();
		Set<String> blackList = new HashSet<>();
		// Keyed by the whole first field of a raw line, including any lemma:: prefix; in the
		// blacklist pass, a spelling without a raw line reads as the map's no-entry value.
		TObjectIntHashMap<String> pred2count = new TObjectIntHashMap<>();
		// Count thresholds a raw line must exceed: two-token names ending in a preposition need
		// more than 1000, other two-token names more than 100, and three-token names more than 10.
		int prepositionThreshold = 1000;
		int twoTokenThreshold = 100;
		int threeTokenThreshold = 10;
		
		// Number of most frequent names per leading token that pass whatever their count or
		// length.
		int K = 3;
		Map<String, Set<String>> verb2topPredicates = new HashMap<>();
		Map<String, TObjectIntHashMap<String>> verb2counter = new HashMap<>();
		Set<String> prominentVerbs = new HashSet<>();
		// First pass: only lines with a count above 10 are grouped by the leading token of the
		// name after any '::'. A token that leads any name of two or more tokens becomes
		// prominent, which later lets it stand alone as a one-token predicate.
		for (String line : Utils.getContent(Settings.WIKIPEDIA_PREDICATE_RAW)) {
			String[] fields = line.split("\t");
			int count = Integer.parseInt(fields[1]);
			if (count > 10) {
				String predicate = fields[0];
				if (fields[0].indexOf("::") != -1) {
					predicate = fields[0].split("::")[1];
				}
				String[] tokens = predicate.split("_");
				TObjectIntHashMap<String> counter = verb2counter.get(tokens[0]);
				if (counter == null) {
					counter = new TObjectIntHashMap<>();
					verb2counter.put(tokens[0], counter);
				}
				counter.put(predicate, count);
				if (tokens.length > 1) {
					prominentVerbs.add(tokens[0]);
				}
			}
		}
		
		for (String verb : verb2counter.keySet()) {
			Set<String> predicates = new HashSet<>(); 
			TObjectIntHashMap<String> counter = verb2counter.get(verb);
			String[] preds = new String[counter.size()];
			int index = 0;
			for (String pred : counter.keySet()) {
				preds[index ++] = pred;
			}
			// Exchange sort, largest count first, over the names of one leading token. Names with
			// equal counts keep their hash iteration order, so which of them enters the top three
			// is not set by the file.
			for (int i = 0; i < preds.length; i++) {
				for (int j = i+1; j < preds.length; j++) {
					if (counter.get(preds[i]) < counter.get(preds[j])) {
						String tmp = preds[i];
						preds[i] = preds[j];
						preds[j] = tmp;
					}
				}
			}
			// Leading tokens with fewer than three names keep all of them.
			int len = Math.min(K, preds.length);
			for (int i = 0; i < len; i++) {
				predicates.add(preds[i]);
			}
			verb2topPredicates.put(verb, predicates);
		}
		
		// Second pass builds predCounter, the set of multi-token names allowed in. Example: a
		// two-token name with count 500 passes when its second token is not a preposition, but
		// fails when it is, unless it is among the top three of its leading token.
		for (String line : Utils.getContent(Settings.WIKIPEDIA_PREDICATE_RAW)) {
			String[] fields = line.split("\t");
			String[] pred = fields[0].split("::");
			String[] tokens = pred[pred.length-1].split("_");
			String verb = tokens[0];
			if (tokens.length == 2) {
				if (verb2topPredicates.get(verb) != null && verb2topPredicates.get(verb).contains(pred[pred.length-1])) {
					predCounter.add(pred[pred.length-1]);
				} else if (isPreposition(tokens[1])) {
					if (Integer.parseInt(fields[1]) > prepositionThreshold) {
						predCounter.add(pred[pred.length-1]);
					}
				} else {
					if (Integer.parseInt(fields[1]) > twoTokenThreshold) {
						predCounter.add(pred[pred.length-1]);
					}
				}
			}
			// Three-token names need a count above 10; names among their token's top three pass at
			// any length.
			if (tokens.length == 3 && Integer.parseInt(fields[1]) > threeTokenThreshold
					|| verb2topPredicates.get(verb) != null && verb2topPredicates.get(verb).contains(pred[pred.length-1])) {
				predCounter.add(pred[pred.length-1]);
			}
			// Every raw line is recorded here, including those below the thresholds, for the
			// blacklist comparison that follows.
			pred2count.put(fields[0], Integer.parseInt(fields[1]));
		}
		
		// Third pass, over lemma::surface lines only. It records the first surface token against
		// the lemma in p2lemma and lemma2p and, when the two differ, builds the lemma spelling by
		// putting the lemma in place of that token.
		for (String line : Utils.getContent(Settings.WIKIPEDIA_PREDICATE_RAW)) {
			String[] fields = line.split("\t");
			String[] pred = fields[0].split("::");
			if (pred.length == 1)
				continue;
			String[] tokens = pred[1].split("_");
			p2lemma.put(tokens[0], pred[0]);
			lemma2p.put(pred[0], tokens[0]);
			if (pred[0].equalsIgnoreCase(tokens[0]))
				continue;
			// Example: lemma 'be' and surface 'was_born_in' give 'be_born_in'.
			String predicate = pred[0] + pred[1].substring(tokens[0].length());
			// The spelling with the larger count survives. If this surface line counts more than
			// the lemma spelling's own line, the lemma spelling is blacklisted; otherwise, a tie
			// included, the surface spelling is.
			if (Integer.parseInt(fields[1]) > pred2count.get(predicate)) {
				blackList.add(predicate);
			} else {
				blackList.add(pred[1]);
			}
		}

		FileInputStream fis = new FileInputStream(Settings.PREDICATE_DICTIONARY);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		// Fourth pass: ids come from the second field of each dictionary line, and this initial
		// value is replaced before any use.
		int predicateId = 1;
		int counter = 0;
		for (;;) {
			String line = bufReader.readLine();
			if (line == null)
				break;
			counter++;
			if (counter % 50000 == 0)
				System.out.print(counter + "...");
			// Lines starting with '|' are skipped.
			if (line.startsWith("|"))
				continue;
			String[] fields = line.split("\t");
			predicateId = Integer.parseInt(fields[1]);
			// Names whose first two underscore tokens are equal, ignoring case, are skipped.
			String[] parts = fields[0].split("_");
			if (parts.length > 1 && parts[0].equalsIgnoreCase(parts[1]))
				continue;

			String predicate = fields[0].replaceAll(" ", "_").trim();
			// The first line for a name keeps its id; later duplicates are skipped.
			if (predicate2id.containsKey(predicate))
				continue;
			if (blackList.contains(predicate))
				continue;
			
			// A one-token name is kept only if its token is prominent, and a name of two or more
			// tokens only if the second pass accepted it.
			if (predicate.indexOf("_") == -1 && !prominentVerbs.contains(predicate))
				continue;
			String[] predicateTokens = predicate.split("_");
			if (predicateTokens.length >= 2) {
				if (!predCounter.contains(predicate))
					continue;
			}
			predicate2id.put(predicate, predicateId);
			id2predicate.put(predicateId, predicate);
			
			for (String tok : predicateTokens) {
				// Only the text before a '$' identifies the token; tokens unknown to the token
				// dictionary (id 0) are not indexed.
				int tokenId = getIdForToken(tok.split("\\$")[0]);
				if (tokenId == 0)
					continue;
				TIntHashSet set = tokenId2predIds.get(tokenId);
				if (set == null) {
					set = new TIntHashSet();
					tokenId2predIds.put(tokenId, set);
				}
				set.add(predicateId);
			}
			// The flag is set from the last token as written, with any suffix included.
			if (isPreposition(predicateTokens[predicateTokens.length - 1])) {
				predicateWithPreposition.add(predicateId);
			}
		}
		isr.close();
		fis.close();

		System.out.println("Done [" + id2predicate.size() + " predicates]!");
	}

	/**
	 * Lemma for a first surface token, from the third pass of loadPredicateIndex, or null if none
	 * was recorded.
	 */
	public static String getLemmaForVBNVerb(String verb) {
		if (p2lemma == null) {
			try {
				loadPredicateIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return p2lemma.get(verb);
	}
	
	/**
	 * Surface token recorded for a lemma, or null; loadVerbSysnonyms relies on the null to drop
	 * words.
	 */
	public static String getVBNVerbforLemma(String lemma) {
		if (lemma2p == null) {
			try {
				loadPredicateIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return lemma2p.get(lemma);
	}
	
	
	/**
	 * Id of an indexed predicate; names dropped by the index filters yield the map's no-entry
	 * value.
	 */
	public static int getIdForPredicate(String predicate) {
		if (predicate2id == null) {
			try {
				loadPredicateIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return predicate2id.get(predicate);
	}

	/**
	 * Name of a predicate id, or null when the id was not indexed; getPredicateStatistics uses the
	 * null to skip predicates.
	 */
	public static String getPredicateForId(int predId) {
		if (id2predicate == null) {
			try {
				loadPredicateIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id2predicate.get(predId);
	}

	/**
	 * Ids of every indexed predicate, in the map's iteration order.
	 */
	public static int[] getAllPredicateIds() {
		if (id2predicate == null) {
			try {
				loadPredicateIndex();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return id2predicate.keys();
	}

	/**
	 * Ids of every cluster in the cluster file.
	 */
	public static int[] getAllclusterIds() {
		if (clusterId2predIds == null) {
			try {
				loadPredIdClusterId();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return clusterId2predIds.keys();
	}

	/**
	 * Codes run from 1 to 5; any other value throws an index exception.
	 */
	private static String getNETypeFromId(int id) {
		return types[id - 1];
	}

	/**
	 * Reads the token dictionary into the reverse map once; as in loadTokensToIds, lines without
	 * exactly two fields are skipped.
	 */
	public static String getTokenFromId(int tokenId) {

		if (id2token == null) {
			try {
				System.out.print("Loading id2token map...");
				id2token = new TIntObjectHashMap<>();
				List<String> lines = Utils.getContent(Settings.TOKEN_DICTIONARY);
				int counter = 0;
				for (String line : lines) {
					counter++;
					if (counter % 500000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					if (fields.length == 2)
						id2token.put(Integer.parseInt(fields[1]), fields[0]);
				}
				System.out.println("id2token loaded!");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return id2token.get(tokenId);
	}

	/**
	 * Reads 'entityId<TAB>code' lines once. Codes 1 to 4 become PERSON, LOCATION, ORGANIZATION and
	 * MISC; any other code, including the no-entry value for an unknown entity, gives null.
	 */
	public static String getNETypeForEntity(int entityId) {
		if (entity2netype == null) {
			entity2netype = new TIntIntHashMap();
			try {
				FileInputStream fis = new FileInputStream(Settings.ENTITY_NETYPE);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					String[] fields = line.split("\t");
					entity2netype.put(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
				}
				isr.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int id = entity2netype.get(entityId);
		if (id == 1)
			return "PERSON";
		if (id == 2)
			return "LOCATION";
		if (id == 3)
			return "ORGANIZATION";
		if (id == 4)
			return "MISC";
		return null;
	}

	public static int[] getTypeIds(int entityId) {
		return kb.getTypeIdsFromEntityId(entityId);
	}
	
	/**
	 * The country name is the second field of each dictionary line, and the first field is
	 * ignored; matching is exact and case-sensitive.
	 */
	public static boolean isCountry(String country) {
		if (countries == null) {
			countries = new HashSet<>();
			try {
				FileInputStream fis = new FileInputStream(Settings.COUNTRY_DICTIONARY);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					String[] fields = line.split("\t");
					countries.add(fields[1]);
				}
				isr.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return countries.contains(country);
	}
	
	/**
	 * Each line is an entity id followed by its category ids; returns that array, or null for an
	 * entity with no line.
	 */
	public static int[] getCategoryIdsForEntity(int entityId) {
		if (entity2categories == null) {
			entity2categories = new TIntObjectHashMap<>();
			try {
				FileInputStream fis = new FileInputStream(Settings.ENTITY_CATEGORIES);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					String[] fields = line.split("\t");
					int[] ids = new int[fields.length - 1];
					for (int i = 1; i < fields.length; i++)
						ids[i - 1] = Integer.parseInt(fields[i]);
					entity2categories.put(Integer.parseInt(fields[0]), ids);
				}
				isr.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return entity2categories.get(entityId);
	}

	/**
	 * Reads 'name<TAB>id' lines; returns null for an unknown id.
	 */
	public static String getCategoryFromId(int categoryId) {
		if (id2category == null) {
			id2category = new TIntObjectHashMap<>();
			try {
				FileInputStream fis = new FileInputStream(Settings.CATEGORY_DICTIONARY);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				for (;;) {
					String line = bufReader.readLine();
					if (line == null)
						break;
					String[] fields = line.split("\t");
					id2category.put(Integer.parseInt(fields[1]), fields[0]);
				}
				isr.close();
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return id2category.get(categoryId);
	}

	
	/**
	 * Similar predicates of a name in underscore form, from simVerb; returns a fresh empty set
	 * when there are none.
	 */
	public static Set<String> getSimilarPredicates(String predicate) {
		if (pred2simPredicates == null) {
			pred2simPredicates = new HashMap<>();
			try {
				for (String line : Utils.getContent("./data/simVerb")) {
					String[] fields = line.split("\t");
					update(fields[0].replaceAll(" ", "_"), fields[1].replaceAll(" ", "_"), pred2simPredicates);
					update(fields[1].replaceAll(" ", "_"), fields[0].replaceAll(" ", "_"), pred2simPredicates);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Set<String> res = pred2simPredicates.get(predicate);
		return res == null ? new HashSet<>() : res;
	}

	
	/**
	 * Returns the Jaccard score of a predicate pair in whichever order the file stored it, or 0.0
	 * when neither order was stored. The lookup builds new Pair keys, so it relies on Pair
	 * comparing by value.
	 */
	public static double getJaccardSimilarity(int predL, int predR) {
		if (predicatePair2sim == null) {
			try {
				loadPredicatePairSimilarity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Pair<Integer, Integer> p = new Pair<>(predL, predR);
		if (predicatePair2sim.containsKey(p)) {
			return predicatePair2sim.get(p);
		}
		p = new Pair<>(predR, predL);
		if (predicatePair2sim.containsKey(p)) {
			return predicatePair2sim.get(p);
		}
		return 0.0;
	}
	
	/**
	 * Same lookup as getJaccardSimilarity, over the overlap scores.
	 */
	public static double getOverlapSimilarity(int predL, int predR) {
		if (predicatePair2overlapSim == null) {
			try {
				loadPredicatePairSimilarity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Pair<Integer, Integer> p = new Pair<>(predL, predR);
		if (predicatePair2overlapSim.containsKey(p)) {
			return predicatePair2overlapSim.get(p);
		}
		p = new Pair<>(predR, predL);
		if (predicatePair2overlapSim.containsKey(p)) {
			return predicatePair2overlapSim.get(p);
		}
		return 0.0;
	}
	
	/**
	 * Pairs as stored in the file, without their reversed forms.
	 */
	public static Set<Pair<Integer, Integer>> getAllPredicatePairs() {
		if (predicatePair2sim == null) {
			try {
				loadPredicatePairSimilarity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return predicatePair2sim.keySet();
	}

	/**
	 * Each line is two predicate ids, then the Jaccard score and the overlap score; both maps are
	 * filled in one pass, and a repeated pair keeps its last scores.
	 */
	private static void loadPredicatePairSimilarity() throws Exception {
		int counter =0;
		predicatePair2sim = new TObjectDoubleHashMap<>();
		predicatePair2overlapSim = new TObjectDoubleHashMap<>();
		FileInputStream fis = new FileInputStream(Settings.PREDICATE_PREDICATE_SIM);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		System.out.print("Loading predicate-pair-sim...");
		for (;;) {
			String line = bufReader.readLine();
			if (line == null)
				break;
			counter ++;
			if (counter % 500000 == 0)System.out.print(counter + "...");
			String[] fields =line.split("\t");
			Pair<Integer, Integer> pair = new Pair<>(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
			predicatePair2sim.put(pair, Double.parseDouble(fields[2]));
			predicatePair2overlapSim.put(pair, Double.parseDouble(fields[3]));
		}
		System.out.println("Done!");
		
		isr.close();
		fis.close();
	}


	/**
	 * Each line is a word followed by pairs of token and score; returns a fresh empty map for an
	 * unknown word.
	 */
	public static TObjectDoubleHashMap<String> getWordVecRelTokens(String word) {
		if (pred2wordVecRelTokens == null) {

			pred2wordVecRelTokens = new HashMap<>();
			try {
				for (String line : Utils.getContent("./data/wordvec_simwords")) {
					String[] fields = line.split("\t");

					TObjectDoubleHashMap<String> mp = new TObjectDoubleHashMap<>();
					for (int i = 1; i < fields.length; i += 2) {
						mp.put(fields[i], Double.parseDouble(fields[i + 1]));
					}
					pred2wordVecRelTokens.put(fields[0], mp);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (pred2wordVecRelTokens.containsKey(word))
			return pred2wordVecRelTokens.get(word);
		return new TObjectDoubleHashMap<>();
	}
	
	
	/**
	 * Reads the preposition list once, one entry per line, and matches entries exactly.
	 */
	public static boolean isPreposition(String str) {
		if (prepositions == null) {
			try {
				prepositions = new HashSet<>(Utils.getContent("./data/wordnet/prepositions"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return prepositions.contains(str);
	}
	
	/**
	 * Returns the set only after isPreposition has loaded it; this method does not load it.
	 */
	public static Set<String> getAllPreposition() {
		return prepositions;
	}
	

	/**
	 * Splits a phrase at its last space into the leading words and the last word. Example: 'win
	 * big title' gives {'win big', 'title'}.
	 */
	private static String[] getInfo(String phrase) {
		String[] parts = phrase.split(" ");
		String joined = "";
		for (int i = 0; i < parts.length-1; i++)
			joined += parts[i] + " ";
		return new String[]{joined.substring(0, joined.length()-1), parts[parts.length-1]};
	}
	
	
	/**
	 * Adds val to the set under key, creating the set on first use.
	 */
	private static void update(String key, String val, Map<String, Set<String>> map) {
		Set<String> values = map.get(key);
		if (values == null) {
			values = new HashSet<>();
			map.put(key, values);
		}
		values.add(val);
	}

	/**
	 * Looks up verbs related to a verb under a given noun. Each simVerb line holds two phrases;
	 * getInfo splits each into a verb part and a last word, and the first phrase's last word picks
	 * the inner map. Returns an empty set for a null noun, an unknown noun or an unknown verb.
	 */
	public static Set<String> getRelatedVerbs(String verb, String givenNoun) {
		if (givenNoun == null)
			return new HashSet<>();
		if (verb2relVerbs == null) {
			verb2relVerbs = new HashMap<>();
			try {
				for (String line : Utils.getContent("./data/simVerb")) {
					String[] fields = line.split("\t");
					String[] v1 = getInfo(fields[0]);
					String[] v2 = getInfo(fields[1]);
					Map<String, Set<String>> v2v = verb2relVerbs.get(v1[1]);
					if (v2v == null) {
						v2v = new HashMap<>();
						verb2relVerbs.put(v1[1], v2v);
					}
					// Links the two verb parts both ways, then merges each part's neighbour set
					// into the other. Example: 'win title' and 'claim title' under 'title' give
					// win to {claim, win} and claim to {win, claim}, so a verb's set includes the
					// verb itself.
					update(v1[0], v2[0], v2v);
					update(v2[0], v1[0], v2v);
					Set<String> neighbours = v2v.get(v1[0]);
					for (String v: neighbours)
						update(v2[0], v, v2v);
					neighbours = v2v.get(v2[0]);
					for (String v: neighbours)
						update(v1[0], v, v2v);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (verb2relVerbs.containsKey(givenNoun)) {
			Map<String, Set<String>> v2v = verb2relVerbs.get(givenNoun);
			if (v2v.containsKey(verb)) {
				return v2v.get(verb);
			}
			return new HashSet<>();
		}
		return new HashSet<>();
	}
	
	
	/**
	 * Antonyms are keyed with spaces turned into '$'. Every pair from the verbantonyms file is
	 * stored in both directions, and 'have' and 'be' are always added as each other's antonyms,
	 * even when the file fails to load.
	 */
	public static Set<String> getAntonyms(String verb) {
		if (verb2antonyms == null) {
			verb2antonyms = new HashMap<>();
			try {
				for (String line : Utils.getContent("./data/wordnet/verbantonyms")) {
					String[] fields = line.split("\t");
					for (int i = 1; i < fields.length; i++) {
						update(fields[0].replaceAll(" ", "\\$"), fields[i].replaceAll(" ", "\\$"), verb2antonyms);
						update(fields[i].replaceAll(" ", "\\$"), fields[0].replaceAll(" ", "\\$"), verb2antonyms);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			update("have", "be", verb2antonyms);
			update("be", "have", verb2antonyms);
		}
		if (verb2antonyms.containsKey(verb))
			return verb2antonyms.get(verb);
		return new HashSet<>();
	}

	/**
	 * Reads every first field of the predicate dictionary into predicates, without the filters of
	 * loadPredicateIndex, and indexes each name under each of its underscore tokens.
	 */
	private static void loadPredicates() throws IOException {
		word2predicates = new HashMap<>();
		predicates = new HashSet<>();
		for (String line : Utils.getContent(Settings.PREDICATE_DICTIONARY)) {
			String[] fields = line.split("\t");
			predicates.add(fields[0]);
			for (String token : fields[0].split("_")) {
				update(token, fields[0], word2predicates);
			}
		}
	}

	/**
	 * Builds candidate predicate phrases from a relation string of space-separated tokens, each
	 * with at least three '::' fields: the second field is read as a tag and the third as the
	 * word, both lower-cased. Tokens with fewer fields, or with a word missing from the token
	 * dictionary, are skipped. At most one phrase comes from a verb; if no usable verb is found, a
	 * first token tagged as a noun yields 'be <noun> of'.
	 */
	private static Set<String> extractPossiblePhrase(String rel) {
		Set<String> res = new HashSet<>();
		String[] tokens = rel.split(" ");
		// Relations longer than Settings.LIMIT_LENGTH tokens give no candidates.
		if (tokens.length > Settings.LIMIT_LENGTH) {
			return new HashSet<>();
		}

		String lastPreposition = null;
		int lastPrepostionIndex = tokens.length;
		int beginIndex = 0;
		// First scan: remember the last token tagged 'in' or 'to'. A verb other than 'include'
		// followed by another verb, or a preposition followed by a verb other than 'include',
		// moves beginIndex to that following verb.
		for (int i = 0; i < tokens.length; i++) {
			String tok = tokens[i];
			if (tok.split("::").length < 3)
				continue;
			String[] parts = tok.toLowerCase().split("::");
			int tokenId = getIdForToken(parts[2]);
			if (tokenId == 0)
				continue;
			
			if (parts[1].equalsIgnoreCase("in") || parts[1].equalsIgnoreCase("to")) {
				lastPreposition = parts[2];
				lastPrepostionIndex = i;
				if (i < tokens.length-1) {
					String[] nextParts = tokens[i+1].toLowerCase().split("::");
					if (nextParts[1].startsWith("v") && !nextParts[2].equalsIgnoreCase("include")) {
						beginIndex = i + 1;
					}
				}
			}
			if (parts[1].startsWith("v") && !parts[2].equalsIgnoreCase("include")) {
				if (i < tokens.length-1) {
					String[] nextParts = tokens[i+1].toLowerCase().split("::");
					if (nextParts[1].startsWith("v")) {
						beginIndex = i + 1;
					}
				}
			}
		}
		// A preposition before the chosen start is ignored, and the second scan then runs to the
		// end.
		if (lastPrepostionIndex < beginIndex) {
			lastPreposition = null;
			lastPrepostionIndex = tokens.length;
		}
		boolean foundVerb = false;
		// The second scan takes only the first verb between the start and the last remembered
		// preposition.
		for (int i = beginIndex; i < lastPrepostionIndex; i++) {
			String tok = tokens[i];
			if (tok.split("::").length < 3)
				continue;
			String[] parts = tok.toLowerCase().split("::");
			int tokenId = getIdForToken(parts[2]);
			if (tokenId == 0 || !parts[1].startsWith("v"))
				continue;
			foundVerb = true;
			// A verb in the last position stands alone.
			if (i == tokens.length-1) {
				res.add(parts[2]);
				break;
			}
			String[] nextParts = tokens[i+1].toLowerCase().split("::");
			// Verb then noun: the noun is appended. If more tokens follow, a preposition is added
			// as well: the token right after the noun, when it is tagged 'in' or 'to' and no
			// preposition other than 'of' was remembered, or else the remembered preposition.
			// Example: tags (vbd, nn, in) with words (won, title, in) give 'won title in'.
			if (nextParts[1].startsWith("n")) {
				String candidate = parts[2] + " " + nextParts[2];
				if (i+1 == tokens.length-1) {
					res.add(candidate);
				}
				else if (lastPreposition == null || lastPreposition.equalsIgnoreCase("of")) {
					String[] nextNextParts = tokens[i+2].toLowerCase().split("::");
					if (nextNextParts[1].equalsIgnoreCase("in") || nextNextParts[1].equalsIgnoreCase("to")) {
						candidate += " " + nextNextParts[2];
					}
				} else {
					candidate += " " + lastPreposition;
				}
				res.add(candidate);
			} else {
				// Verb then a token of another tag: the verb alone, plus a preposition only when
				// the next token is tagged 'in' or 'to'; the remembered preposition replaces that
				// next word unless it is absent or 'of'. Example: tags (vbn, in, nnp) with words
				// (born, in, hawaii) give 'born in'.
				String candidate = parts[2];
				if (nextParts[1].equalsIgnoreCase("in") || nextParts[1].equalsIgnoreCase("to")) {
					if (lastPreposition == null || lastPreposition.equalsIgnoreCase("of")) {
						candidate += " " + nextParts[2];
					} else {
						candidate += " " + lastPreposition;
					}
				}
				res.add(candidate);
			}
			break;
		}
		// Fallback for relations with no usable verb in range.
		if (!foundVerb) {
			String[] parts = tokens[0].toLowerCase().split("::");
			if (parts[1].startsWith("n")) {
				String candidate = "be " + parts[2] + " of";
				res.add(candidate);
			}
		}
		return res;
	}
	
	private static TIntHashSet getPredicatesforCandidate(String candidate) {
		return null;
	}
	
	private static Set<String> getPredicatesForRelation(String rel) {
		TIntHashSet acceptedPredicates = new TIntHashSet();
		for (String candidate : extractPossiblePhrase(rel)) {
			System.out.println(candidate);
			for (int id : getPredicatesforCandidate(candidate).toArray()) {
				System.out.print("\t" + DataStore.getPredicateForId(id));
			}
			acceptedPredicates.addAll(getPredicatesforCandidate(candidate));
			System.out.println();
		}
		Set<String> preds = new HashSet<>();
		for (int predId : acceptedPredicates.toArray()) {
			String predicate = DataStore.getPredicateForId(predId);
			preds.add(predicate);
		}
		System.out.println("rel: " + rel + " --- has: " + preds.size() + " candidates.");
		return preds;
	}
	
	/**
	 * Spaces become underscores before the name is checked against every dictionary name,
	 * including names that loadPredicateIndex filters out.
	 */
	public static boolean isPredicate(String p) {
		String rel = p.replaceAll(" ", "_");
		if (predicates == null) {
			try {
				loadPredicates();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return predicates.contains(rel);
	}

	
	/**
	 * Wu-Palmer relatedness, through WS4J over the NICT WordNet, of the most frequent verb senses
	 * of two words. The WordNet objects are shared with computeWordPairSimilarity and built by
	 * whichever method runs first. Scores below 0 are reported as 0.
	 */
	public static double computeSimilarity(String verb1, String verb2) {
		if (db == null || wup == null) {
			// Most-frequent-sense mode is set before the database and the calculator are built.
			WS4JConfiguration.getInstance().setMFS(true);
			db = new NictWordNet();
			wup = new WuPalmer(db);
		}
		double maxScore = 0.0;
		Concept ss1 = db.getMostFrequentConcept(verb1, "v");
		Concept ss2 = db.getMostFrequentConcept(verb2, "v");
		Relatedness relatedness = wup.calcRelatednessOfSynset(ss1, ss2);
		double score = relatedness.getScore();
		if (score > maxScore) {
			maxScore = score;
		}
		return maxScore;
	}
	
	/**
	 * Same measure as computeSimilarity, with part-of-speech codes given by the caller; any
	 * exception during lookup or scoring gives 0.0.
	 */
	public static double computeWordPairSimilarity(String word1, String pos1, String word2, String pos2) {
		if (db == null || wup == null) {
			WS4JConfiguration.getInstance().setMFS(true);
			db = new NictWordNet();
			wup = new WuPalmer(db);
		}
		
		double maxScore = 0.0;
		try {
			Concept ss1 = db.getMostFrequentConcept(word1, pos1);
			Concept ss2 = db.getMostFrequentConcept(word2, pos2);
			Relatedness relatedness = wup.calcRelatednessOfSynset(ss1, ss2);
			double score = relatedness.getScore();
			if (score > maxScore) {
				maxScore = score;
			}
		} catch (Exception e) {
			return 0.0;
		}
		return maxScore;
	}
	
	/**
	 * True when the normalised mention has an entity line.
	 */
	public static boolean isMention(String mention) {
		return getEntitiesForMention(mention) != null;
	}

	/**
	 * Loads the mention-entity file on first use, then maps the mention through conflation and
	 * Normalize.string to its id and returns the names of its entities, or null if the mention has
	 * no line. Duplicate names collapse in the returned set.
	 */
	public static Set<String> getEntitiesForMention(String mention) {
		if (mention2entities == null) {
			mention2entities = new TIntObjectHashMap<>();
			priors = new TIntObjectHashMap<>();

			int counter = 0;
			try {
				FileInputStream fis = new FileInputStream(mentionEntitiesPath);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				System.out.print("loading mention-entities...");
				for (;;) {
					String line = bufReader.readLine();
					if (line == null) {
						System.out.println("Done!");
						break;
					}
					counter++;
					if (counter % 500000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					// Each line is a mention id followed by entity-weight pairs, so a line of 2n+1
					// fields gives n ids, with entity i/2 read from field i for odd i. Example: 7
					// fields give ids at fields 1, 3 and 5 in slots 0, 1 and 2.
					int[] entityIds = new int[fields.length / 2];
					TIntDoubleHashMap map = new TIntDoubleHashMap();
					for (int i = 1; i < fields.length; i += 2) {
						int id = Integer.parseInt(fields[i]);
						entityIds[i / 2] = id;		
						map.put(id, Double.parseDouble(fields[i + 1]));
					}
					int mentionId =Integer.parseInt(fields[0]);
					mention2entities.put(mentionId, entityIds);
					priors.put(mentionId, map);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String normMention = Normalize.string(Standardize.conflateMention(mention));
		int mentionId = getIdForMention(normMention);
		int[] ids = mention2entities.get(mentionId);

		if (ids == null) {
			return null;
		}
		Set<String> entities = new HashSet<String>();
		for (int id : ids) {
			entities.add(getEntityForId(id));
		}
		return entities;
	}

	/**
	 * Like getEntitiesForMention, but keeps at most Settings.TOP_K entities ranked by prior
	 * weight, and for mentions that look like common words it first drops named entities. Returns
	 * null for an unknown mention or when filtering leaves nothing.
	 */
	public static Set<String> getTopKEntitiesForMention(String mention) {
		if (mention2entities == null) {
			mention2entities = new TIntObjectHashMap<>();
			priors = new TIntObjectHashMap<>();
			
			int counter = 0;
			try {
				FileInputStream fis = new FileInputStream(mentionEntitiesPath);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				System.out.print("loading mention-entities...");
				for (;;) {
					String line = bufReader.readLine();
					if (line == null) {
						System.out.println("Done!");
						break;
					}
					counter++;
					if (counter % 500000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					int[] entityIds = new int[fields.length / 2];
					TIntDoubleHashMap map = new TIntDoubleHashMap();
					for (int i = 1; i < fields.length; i += 2) {
						int id = Integer.parseInt(fields[i]);
						entityIds[i / 2] = id;		
						map.put(id, Double.parseDouble(fields[i + 1]));
					}
					int mentionId =Integer.parseInt(fields[0]);
					mention2entities.put(mentionId, entityIds);
					priors.put(mentionId, map);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String normMention = Normalize.string(Standardize.conflateMention(mention));
	
		int mentionId = getIdForMention(normMention);
		TIntDoubleHashMap map = priors.get(mentionId);
		int[] ids = mention2entities.get(mentionId);
		if (ids ==  null)
			return null;
		int[] entityIds = null;
		// A mention counts as a common word when its first character is not uppercase, or when it
		// is a single word that is an English word in lower case; then only entities the knowledge
		// base does not mark as named entities remain.
		if (!isFirstCharacterUppercase(mention) ||
				(mention.split(" ").length == 1 && isEnglishWord(mention.toLowerCase()))) {
			TIntLinkedList conceptIds = new TIntLinkedList();
			for (int id : ids)
				if (!isNamedEntity(getEntityForId(id)))
					conceptIds.add(id);
			ids = conceptIds.toArray();
		}
		if (ids == null || ids.length == 0)
			return null;
		// With fewer than TOP_K candidates every one is kept, unranked and in file order; with
		// TOP_K or more, every slot fills.
		if (ids.length < Settings.TOP_K)
			entityIds = ids;
		else {
			// Insertion into arrays kept in descending weight order; the slots start at -1, so any
			// weight above -1 displaces the placeholders.
			entityIds = new int[Settings.TOP_K];
			double[] topWeights = new double[Settings.TOP_K];
			for (int i = 0; i < topWeights.length; i++)
				topWeights[i] = -1;
			
			for (int id : ids) {
				double weight = map.get(id);
				int i = 0;
				// Finds the first slot with a smaller weight. Equal weights go after existing
				// ones, so among ties the earlier entity wins. Example with TOP_K 3 and weights
				// 0.2, 0.5, 0.5, 0.1: the arrays become [0.5, 0.5, 0.2], and 0.1 finds no slot and
				// is dropped.
				for (; i < topWeights.length && topWeights[i] >= weight ; i++);
				if (i < topWeights.length) {
					for (int j = topWeights.length-1; j > i; j--) {
						topWeights[j] = topWeights[j - 1];
						entityIds[j] = entityIds[j - 1];
					}
					topWeights[i] = weight;
					entityIds[i] = id;
				}
			}
		}
		
		Set<String> entities = new HashSet<String>();
		for (int id : entityIds) {
			entities.add(getEntityForId(id));
		}
		return entities;	
	}
	
	/**
	 * Same ranking as getTopKEntitiesForMention, but with a fixed limit of 20 and without the
	 * common-word filter; returns null only for an unknown mention.
	 */
	public static Set<String> getTopKNamedEntitiesForMention(String mention) {
		if (mention2entities == null) {
			mention2entities = new TIntObjectHashMap<>();
			priors = new TIntObjectHashMap<>();

			int counter = 0;
			try {
				FileInputStream fis = new FileInputStream(mentionEntitiesPath);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				System.out.print("loading mention-entities...");
				for (;;) {
					String line = bufReader.readLine();
					if (line == null) {
						System.out.println("Done!");
						break;
					}
					counter++;
					if (counter % 500000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					int[] entityIds = new int[fields.length / 2];
					TIntDoubleHashMap map = new TIntDoubleHashMap();
					for (int i = 1; i < fields.length; i += 2) {
						int id = Integer.parseInt(fields[i]);
						entityIds[i / 2] = id;
						map.put(id, Double.parseDouble(fields[i + 1]));
					}
					int mentionId = Integer.parseInt(fields[0]);
					mention2entities.put(mentionId, entityIds);
					priors.put(mentionId, map);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String normMention = Normalize.string(Standardize.conflateMention(mention));

		int mentionId = getIdForMention(normMention);
		TIntDoubleHashMap map = priors.get(mentionId);
		int[] ids = mention2entities.get(mentionId);
		if (ids == null) {
			return null;
		}
		int[] entityIds = null;
		final int TOP_K = 20;
		if (ids.length < TOP_K)
			entityIds = ids;
		else {
			entityIds = new int[TOP_K];
			double[] topWeights = new double[TOP_K];
			for (int i = 0; i < topWeights.length; i++)
				topWeights[i] = -1;

			for (int id : ids) {
				double weight = map.get(id);
				int i = 0;
				for (; i < topWeights.length && topWeights[i] >= weight; i++)
					;
				if (i < topWeights.length) {
					for (int j = topWeights.length - 1; j > i; j--) {
						topWeights[j] = topWeights[j - 1];
						entityIds[j] = entityIds[j - 1];
					}
					topWeights[i] = weight;
					entityIds[i] = id;
				}
			}
		}

		Set<String> entities = new HashSet<String>();
		for (int id : entityIds) {
			entities.add(getEntityForId(id));
		}
		return entities;
	}

	
	
	/**
	 * Raw entity ids of the mention's line in file order, or null; the array returned is the
	 * stored one.
	 */
	public static int[] getEntityIdsForMention(String mention) {
		if (mention2entities == null) {
			mention2entities = new TIntObjectHashMap<int[]>();
			priors = new TIntObjectHashMap<>();
			
			int counter = 0;
			try {
				FileInputStream fis = new FileInputStream(mentionEntitiesPath);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				System.out.print("loading mention-entities...");
				for (;;) {
					String line = bufReader.readLine();
					if (line == null) {
						System.out.println("Done!");
						break;
					}
					counter++;
					if (counter % 500000 == 0)
						System.out.print(counter + "...");
					String[] fields = line.split("\t");
					int[] entityIds = new int[fields.length / 2];
					TIntDoubleHashMap map = new TIntDoubleHashMap();
					for (int i = 1; i < fields.length; i += 2) {
						int id = Integer.parseInt(fields[i]);
						entityIds[i / 2] = id;		
						map.put(id, Double.parseDouble(fields[i + 1]));
					}
					int mentionId =Integer.parseInt(fields[0]);
					mention2entities.put(mentionId, entityIds);
					priors.put(mentionId, map);
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String normMention = Normalize.string(Standardize.conflateMention(mention));
		int mentionId = getIdForMention(normMention);
		return mention2entities.get(mentionId);
	}
	

	/**
	 * Applies the normalisation every mention lookup uses, for callers that need the key form.
	 */
	public static String standardizeMention(String mention) {
		return Normalize.string(Standardize.conflateMention(mention));
	}

	public static String getEntityForId(int id) {
		return kb.getEntityFromId(id);
	}

	public static int getIdforEntity(String entity) {
		return kb.getIdForEntity(entity);
	}

	/**
	 * Strings shorter than two characters always count as stop words; longer ones are matched in
	 * lower case against the stopwords file.
	 */
	public static boolean isStopWord(String s) {
		if (stopwords == null) {
			try {
				stopwords = new HashSet<>();
				for (String line : Utils.getContent("./kb-data/stopwords")) {
					stopwords.add(line.toLowerCase());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (s.length() < 2)
			return true;
		return stopwords.contains(s.toLowerCase());
	}

	public static int[] getAllEntities() {
		return kb.getAllEntities();
	}

	/**
	 * Uses the priors table filled by the mention loader, running that loader through
	 * getEntitiesForMention when needed. Returns a fresh empty map for an unknown mention,
	 * otherwise the stored map.
	 */
	public static TIntDoubleHashMap getEntityPriors(String mention) {

		if (priors == null) {
			getEntitiesForMention(mention);
		}
		mention = Standardize.conflateMention(mention);
		mention = Normalize.string(mention);

		TIntDoubleHashMap res = priors.get(getIdForMention(mention));
		if (res == null) {
			return new TIntDoubleHashMap();
		}
		return res;
	}

	/**
	 * Reads 'mention<TAB>id' lines; keys are stored exactly as written in the file.
	 */
	private static void loadMentionId() throws IOException {
		System.out.print("Loading mentionId...");
		mention2id = new TObjectIntHashMap<>();
		int counter = 0;
		for (String line : Utils.getContent(Settings.MENTION_DICTIONARY)) {
			counter++;
			if (counter % 1000000 == 0)
				System.out.print(counter + "...");
			String[] fields = line.split("\t");
			mention2id.put(fields[0], Integer.parseInt(fields[1]));
		}
		System.out.println("MentionId loaded!");
	}

	/**
	 * Looks the mention up as given, without normalising it; an unknown mention yields the map's
	 * no-entry value.
	 */
	public static int getIdForMention(String mention) {
		if (mention2id == null) {
			try {
				loadMentionId();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return mention2id.get(mention);
	}

	/**
	 * Each line is an entity id followed by pairs whose first items are token ids; the second
	 * items are skipped. The counter is bumped before each read, so it also counts the final
	 * end-of-file read.
	 */
	private static void loadEntityTokens() throws IOException {
		entityTokens = new TIntObjectHashMap<int[]>();
		System.out.print("Loading entity-tokens...");
		int counter = 0;
		FileInputStream fis = new FileInputStream(Settings.ENTITY_KEYTOKENS);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		for (;;) {
			counter++;
			if (counter % 500000 == 0)
				System.out.print(counter + "...");
			String line = bufReader.readLine();
			if (line == null) {
				isr.close();
				fis.close();
				System.out.println("entity-tokens loaded!");
				return;
			}
			String[] fields = line.split("\t");
			int[] toks = new int[fields.length / 2];
			for (int i = 1; i < fields.length; i += 2) {
				toks[i / 2] = Integer.parseInt(fields[i]);
			}			
			entityTokens.put(Integer.parseInt(fields[0]), toks);
		}
	}

	public static int[] getTokens(int entityId) {
		if (entityTokens == null) {
			try {
				loadEntityTokens();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		int[] res = entityTokens.get(entityId);
		// An unknown entity gets a one-element array holding token id 0, never null.
		return res != null ? res : new int[] { 0 };
	}

	/**
	 * Only the part before the first '$' is looked up. A token made only of '$' characters splits
	 * into no parts and yields 0 before the dictionary is loaded.
	 */
	public static int getIdForToken(String token) {
		String[] toks = token.split("\\$");
		if (toks.length < 1)
			return 0;
		String tok = toks[0];

		try {
			if (token2Id == null) {
				loadTokensToIds();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return token2Id.get(tok);
	}

	/**
	 * Reads 'token<TAB>id' lines; a line with any other number of fields is skipped.
	 */
	private static void loadTokensToIds() throws Exception {
		System.out.print("Loading token2Id map...");
		token2Id = new TObjectIntHashMap<>();
		List<String> lines = Utils.getContent(Settings.TOKEN_DICTIONARY);

		int counter = 0;
		for (String line : lines) {
			counter++;
			if (counter % 500000 == 0)
				System.out.print(counter + "...");
			String[] fields = line.split("\t");
			if (fields.length == 2)
				token2Id.put(fields[0], Integer.parseInt(fields[1]));
		}
		System.out.println("token2Id loaded!");
	}

	/**
	 * Reads the predicate translation table, then the facts file, whose first line is read and
	 * discarded before the loop. In each fact the second and fourth fields are the entities,
	 * stripped of their first and last character, and the third field is the predicate, translated
	 * through the table; a predicate missing from the table is stored under a null key.
	 */
	private static void loadYagoFacts() throws Exception {
		entity2yagoFacts = new HashMap<>();
		yagoPredicates = new HashSet<>();
		Map<String, String> yago2tk = new HashMap<>();
		for (String line : Utils.getContent(Settings.YAGO_PREDICATES)) {
			String[] fields = line.split("\t");
			yago2tk.put(fields[0], fields[1]);
			yagoPredicates.add(fields[1]);
		}

		FileInputStream fis = new FileInputStream(Settings.YAGO_FACTS);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		String line = bufReader.readLine();
		for (;;) {
			line = bufReader.readLine();
			if (line == null) {
				isr.close();
				fis.close();
				return;
			}
			String[] fields = line.split("\t");
			String predicate = yago2tk.get(fields[2]);
			String entityLeft = fields[1].substring(1, fields[1].length() - 1);
			String entityRight = fields[3].substring(1, fields[3].length() - 1);
			Map<String, Set<String>> predicate2RelEntities = entity2yagoFacts.get(entityLeft);
			if (predicate2RelEntities == null) {
				predicate2RelEntities = new HashMap<>();
				entity2yagoFacts.put(entityLeft, predicate2RelEntities);
			}
			Set<String> relEntities = predicate2RelEntities.get(predicate);
			if (relEntities == null) {
				relEntities = new HashSet<>();
				predicate2RelEntities.put(predicate, relEntities);
			}
			relEntities.add(entityRight);
		}
	}

	/**
	 * True only when the predicate is one of the translated names and the left entity has a fact
	 * with it whose right entity matches exactly.
	 */
	public static boolean isYagoFact(String entityLeft, String predicate, String entityRight) {
		if (entity2yagoFacts == null) {
			try {
				loadYagoFacts();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (!yagoPredicates.contains(predicate))
			return false;

		Map<String, Set<String>> predicate2RelEntities = entity2yagoFacts.get(entityLeft);
		if (predicate2RelEntities == null)
			return false;
		Set<String> relEntities = predicate2RelEntities.get(predicate);
		if (relEntities == null)
			return false;
		return relEntities.contains(entityRight);
	}

	public static boolean isNumber(String word) {
		return util.isNumber(word);
	}
	
	public static boolean isWord(String word) { return util.isWord(word); }

	public static boolean isFirstCharacterUppercase(String word) {
		return util.isFirstCharacterUppercase(word);
	}

	public static boolean isUppercase(String word) {
		return util.isUppercase(word);
	}

	public static boolean isStopWords(String word) {
		return util.isStopWords(word);
	}

	public static boolean isEnglishWord(String word) {
		return util.isEnglishWord(word);
	}

	/**
	 * A 'co-' prefix is removed before the check, so 'co-founder' is judged as 'founder'.
	 */
	public static boolean isPersonRelatedWord(String word) {
		if (word.startsWith("co-")) {
			return util.isPersonRelatedWord(word.substring(3));
		} else {
			return util.isPersonRelatedWord(word);
		}
	}

	public static String getRelatedVerbFromNoun(String noun) {
		return util.getRelatedVerbFromNoun(noun);
	}

	public static String getRelatedNounFromVerb(String verb) {
		return util.getRelatedNounFromVerb(verb);
	}

	public static Set<String> getInverseNouns(String noun) {
		return util.getInverseNouns(noun);
	}

	public static boolean[] getStyles(List<String> tokens) {
		return util.getStyles(tokens);
	}

	public static boolean containNegativeInformation(List<String> tokens) {
		return util.containNegativeInformation(tokens);
	}

	
	
	
	/**
	 * Interactive check from standard input in two phases, each ending on 'exit' or end of input.
	 * The first takes predicate names and prints type-pair shares of at least 0.01, so a fallback
	 * entry below that share is not printed. The second takes 'left::right' type names,
	 * upper-cases them, skips unknown types, and prints predicates with a share above 0.005.
	 */
	public static void main(String[] args) throws Exception {
		Scanner sc = new Scanner(System.in);
		for(;;) {
			String info = sc.hasNextLine() ? sc.nextLine() : null;
			if (info == null || info.equalsIgnoreCase("exit"))
				break;
			int id = getIdForPredicate(info);
			System.out.println("type statistic for " + id);
			TObjectDoubleHashMap<Pair<Integer, Integer>> map = DataStore.getTypeStatistics(id);
			if (map == null)
				continue;
			for (Pair<Integer, Integer> pair: map.keySet()) {
				if (map.get(pair) >= 0.01)
					System.out.println(pair.first + "\t" + pair.second + "\t" + map.get(pair));
			}
		}
		for(;;) {
			String info = sc.hasNextLine() ? sc.nextLine() : null;
			if (info == null || info.equalsIgnoreCase("exit"))
				break;
			String[] fields = info.split("::");
			int typeL = DataStore.getIdForType(fields[0].toUpperCase());
			int typeR = DataStore.getIdForType(fields[1].toUpperCase());
			if (typeL == 0 || typeR == 0)
				continue;
			TIntDoubleHashMap map = DataStore.getPredicateStatistics(typeL, typeR);
			if (map == null)
				continue;
			for (int predId: map.keys()) {
				double prob = map.get(predId);
				if (prob > 0.005)
					System.out.println(DataStore.getPredicateForId(predId) + "\t" + prob);
			}
		}
		sc.close();
	}

}
