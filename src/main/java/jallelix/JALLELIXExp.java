/*
 * Runs an entity-linking evaluation. A tab-separated corpus is parsed into per-document text and
 * gold annotations keyed by character offset. Each document is then sent to a remote StoreServer
 * found through an RMI registry, and its answers are merged into spans. runExperiment rewrites
 * those spans as "surface::entity::type" strings keyed by offset, and evaluateStrong or
 * evaluateWeak compares them with gold maps in the same format, which the constructor must first
 * fill. Counts are summed over documents into precision, recall and F1, which are printed and
 * written to files named after the filter.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jallelix.server.StoreServer;

import tk.datastructure.Entity;
import tk.datastructure.Mention;
import tk.calnovan.DataStore;
import tk.calnovan.Standardize;
import tk.calnovan.Utils;

public class JALLELIXExp {
	private int numberOfFiles = 0;
	/**
	 * Document title to its text rebuilt from the corpus tokens, each token followed by one space
	 * and each blank line turned into a newline.
	 */
	private Map<String, String> file2text = new HashMap<String, String>();
	/**
	 * Document title to gold annotations keyed by the start offset of the mention's first token in
	 * file2text, each value "surface::entity::type".
	 */
	private Map<String, TIntObjectHashMap<String>> file2entities = new HashMap<String, TIntObjectHashMap<String>>();
	/**
	 * Document title to gold Mention objects carrying their start offsets and decoded ground
	 * truth.
	 */
	private Map<String, List<Mention>> file2mentions = new HashMap<String, List<Mention>>();
	private String filter;
	private StoreServer server = null;
	
	/**
	 * Counted down once per selected document in runExperiment, which stops when it reaches zero,
	 * so a negative value never stops it. Being static, it is not reset between runs.
	 */
	public static int LIMIT = 5;
	public static boolean evaluateStrong = false;
	
	// here we should point to StoreServer config
	public static String host = "storeserver.example";
	
	// when true, the corpus is not loaded
	private boolean wikiStyle = false;
	/**
	 * Accumulates the evaluation output of one run; runExperiment clears it first and writes it
	 * out at the end.
	 */
	private String log = "";
	
	// when false, annotations without any matching gold mention are not counted 
	// for precision (AIDA-style)
	public static boolean normalPRmeasure = false;
	
	// minimum score for accepting a linked entity
	public static double threshold = 0.0;
	
	// the path to the NER model to be used by the Java tool wrapper 
	private static String nerModel = "./data/models/ner-conll-model.ser.gz";
	
	/**
	 * A corpus that cannot be loaded is an IllegalStateException. A failed registry lookup is
	 * printed, not thrown: server stays null and runExperiment throws on its first document.
	 */
	public JALLELIXExp(String corpus, String filter) {
		this.filter = filter;
		// wikiStyle is false when the constructor runs, so the corpus is always loaded here.
		if(!wikiStyle) {
			try {
				loadCorpus(corpus);
			}
			catch(Exception ex) {
				throw new IllegalStateException("Cannot load the corpus " + corpus, ex);
			}
		}
		
		try {
			Registry registry = LocateRegistry.getRegistry(host,52306);
			// The server is bound under "StoreServer_" followed by the host name.
			server = (StoreServer) registry.lookup("StoreServer_" + host);
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
	
	private void loadCorpus(String corpus) throws Exception {
		FileInputStream fis = new FileInputStream(corpus);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		String line;
		String text = "";
		String title = null;
		TIntObjectHashMap<String> targetEntities = null;
		List<Mention> mentions = null;
		int offset = 0;
		
		while((line = bufReader.readLine()) != null) {
			if(line.startsWith("-DOCSTART-")) {
				// A new header closes the previous document; before the first header there is
				// nothing to store.
				if(title != null) {
					file2text.put(title, text);
					file2entities.put(title, targetEntities);
					file2mentions.put(title, mentions);
				}
				
				// Drops the first 12 characters and the last one, so "-DOCSTART- (abc)" gives the
				// title "abc".
				title = line.substring(12, line.length() - 1);
				text = "";
				targetEntities = new TIntObjectHashMap<String>();
				mentions = new ArrayList<Mention>();
				offset = 0;
			}
			else if(line.equalsIgnoreCase("")) {
				text += "\n";
				// offset always equals the length of text built so far, so a blank line adds 1 for
				// its newline.
				offset += line.length() + 1;
			}
			else {
				String[] str = line.split("\t");
				// A "B" line of at least four columns is a gold mention. A fifth column gives the
				// type, otherwise "UNKNOWN".
				if(str.length > 2) {
					if(str[1].equalsIgnoreCase("B") && str.length > 3) {
						Mention mention = new Mention();
						// A gold mention is recorded only at the offset of its first token.
						mention.setCharOffset(offset);
						mention.setMention(str[2]);
						mention.setGroundTruth(Standardize.unicodeConverter(URLDecoder.decode(str[3], "UTF-8")));
						mentions.add(mention);
						
						String gold = Standardize.unicodeConverter(URLDecoder.decode(str[3], "UTF-8"));
						// For a corpus path containing ACE.tsv, bracket tokens become parentheses
						// and excluded gold entries count as unlinked.
						if(corpus.indexOf("ACE.tsv") != -1) {
							gold = convertString(gold);
							if(gold.equalsIgnoreCase("-EXCLUDE-")) gold = "-NIL-";
						}
						
						String type = "UNKNOWN";
						if(str.length > 4) {
							type = str[4];
						}
						
						gold = str[2] + "::" + gold + "::" + type;
						// A later gold mention at the same offset would replace this entry.
						targetEntities.put(offset, gold);
					}
					
					text += str[0] + " ";
					offset += str[0].length() + 1;
				}
				else {
					text += line + " ";
					offset += line.length() + 1;
				}
			}
		}
		
		// The last document has no following header, so it is stored here.
		if(title != null) {
			file2text.put(title, text);
			file2entities.put(title, targetEntities);
			file2mentions.put(title, mentions);
		}
		
		isr.close();
		fis.close();
	}
	
	/**
	 * Exact-offset scoring: src holds the system annotations and dst the gold ones. A system
	 * annotation counts only if a gold entry starts at the same offset, and entity and type are
	 * compared case-insensitively. Returns {system count, gold count, type matches, entity
	 * matches}.
	 */
	private int[] evaluateStrong(TIntObjectHashMap<String> src, TIntObjectHashMap<String> dst) throws Exception {
		int counter = 0;
		int ner_counter = 0;
		
		for(int mention : src.keySet().toArray()) {
			if(dst.containsKey(mention)) {
				String s1 = Standardize.unicodeConverter(src.get(mention).split("::")[1]);
				String s2 = dst.get(mention).split("::")[1];
				String ner1 = Standardize.unicodeConverter(src.get(mention).split("::")[2]);
				String ner2 = dst.get(mention).split("::")[2];
				try {
					// The gold entity is URL-decoded; if that fails, the raw string is compared
					// instead and no mismatch is printed.
					s2 = Standardize.unicodeConverter(URLDecoder.decode(s2, "UTF-8"));
				}
				catch(IllegalArgumentException ex) {
					s2 = Standardize.unicodeConverter(s2);
					
					if(ner1.equalsIgnoreCase(ner2)) ner_counter++;
					if(s1.equalsIgnoreCase(s2)) counter++;
					continue;
				}

				if(ner1.equalsIgnoreCase(ner2)) {
					ner_counter++;
				}
				
				if(s1.equalsIgnoreCase(s2)) {
					counter++;
				}
				else {
					System.out.println(s1 + "..........--" + s2);
					log += s1 + "..........--" + s2 + "\n";
				}
			}
			else {
				System.out.println(mention + " " + src.get(mention));
				log += mention + " " + src.get(mention) + "\n";
			}
		}
		
		System.out.println("Annotated: " + src.size() + ", read from corpus: " + dst.size() + 
				", matching: " + counter);
		log += "Annotated: " + src.size() + ", read from corpus: " + dst.size() + 
				", matching: " + counter + "\n";
		return new int[] { src.size(), dst.size(), ner_counter, counter };
	}
	
	/**
	 * Overlap scoring: a system annotation matches every gold entry whose span overlaps it, with
	 * spans measured by surface length, so one annotation can match several gold entries. Returns
	 * the same four counts as evaluateStrong.
	 */
	private int[] evaluateWeak(TIntObjectHashMap<String> src, TIntObjectHashMap<String> dst) throws Exception {
		int counter = 0;
		int ner_counter = 0;
		int misMatched = 0;
		TIntSet set = new TIntHashSet();
		
		// Keys of gold offset plus label, so each gold entry adds at most one entity match and one
		// type match even when several system annotations overlap it.
		Set<String> checkNED = new HashSet<String>();
		Set<String> checkNER = new HashSet<String>();
		
		for(int mention : src.keys()) {
			String[] res = src.get(mention).split("::");

			boolean matched = false;
			for(int m : dst.keys()) {
				String info = dst.get(m);
				// Gold unlinked markers become --NME--, the marker standardize gives unlinked
				// spans.
				info = info.replaceAll("-NIL-", "--NME--").replaceAll("-NIL-".toLowerCase(), "--NME--");
				String[] an = info.split("::");
				// Example: gold "New York" at 10 and a system annotation at 14 match, since 14 -
				// 10 = 4 is below the gold length 8; a system start of 18 would not.
				if(mention == m ||
						(mention > m && mention - m < an[0].length()) ||
						(mention < m && m - mention < res[0].length())) {
					matched = true;
					set.add(m);

					String s1 = Standardize.unicodeConverter(res[1]);
					String s2 = an[1];
					try {
						s2 = Standardize.unicodeConverter(URLDecoder.decode(s2, "UTF-8"));
					}
					catch(IllegalArgumentException ex) {
						s2 = Standardize.unicodeConverter(s2);
						
						// With an undecodable gold entity the counting happens here; the checks
						// below then find the same keys and add nothing more.
						if(res[2].equalsIgnoreCase(an[2]) && !checkNER.contains(Integer.toString(m) + an[2])) {
							ner_counter++;
							checkNER.add(Integer.toString(m) + an[2]);
						}
						
						if(s1.equalsIgnoreCase(s2) && !checkNED.contains(Integer.toString(m) + s2)) {
							counter++;
							checkNED.add(Integer.toString(m) + s2);
						}
					}
				
					if(res[2].equalsIgnoreCase(an[2]) && !checkNER.contains(Integer.toString(m) + an[2])) {
						ner_counter++;
						checkNER.add(Integer.toString(m) + an[2]);
					}
					else if(!res[2].equalsIgnoreCase(an[2])) {
						System.out.println(res[2] + " ============= wrong ner =========== " + an[2] + "\t" + s1 + "\t" + s2);
						log += res[2] + " ============= wrong ner =========== " + an[2] + "\t" + s1 + "\t" + s2 + "\n";
					}
					
					if(s1.equalsIgnoreCase(s2) && !checkNED.contains(Integer.toString(m) + s2)) {
						counter++;
						checkNED.add(Integer.toString(m) + s2);
					}
					else if(!s1.equalsIgnoreCase(s2)) {
						System.out.println(s1 + "..........--" + s2);
						log += s1 + "..........--" + s2 + "\n";
					}
				}
			}
			
			// No gold entry overlaps this annotation, so it counts as spurious.
			if(!matched) {
				System.out.println(mention + "====== wrong annotation ===========" + src.get(mention));
				log += mention + "====== wrong annotation ===========" + src.get(mention) + "\n";
				misMatched++;
			}
		}
		
		// number of missing annotation
		for(int m : dst.keys()) {
			if(!set.contains(m)) {
				System.out.println(m + "============ miss annotation ===========" + dst.get(m));
				log += m + "============ miss annotation ===========" + dst.get(m) + "\n";
			}
		}
		
		System.out.println("Annotated: " + src.size() + ", read from corpus: " + dst.size() + 
				", matching: " + counter);
		log += "Annotated: " + src.size() + ", read from corpus: " + dst.size() + 
				", matching: " + counter + "\n";
		
		int[] results = { src.size(), dst.size(), ner_counter, counter };
		
		// AIDA-style evaluation
		if(!normalPRmeasure) {
			// Precision then counts only annotations that overlapped some gold entry.
			results[0] = src.size() - misMatched;
			System.out.println(-misMatched);
		}
		return results;
	}
	
	/**
	 * Merges the server's per-token output into spans. Each value is read as
	 * "type::entity::score". A run of neighbouring tokens with the same entity becomes one Mention
	 * from the first token's start to the last token's end. The entity is compared
	 * case-insensitively, and only the first token's type is checked.
	 */
	private Map<Mention, Entity> standardize(Map<Mention, String> mentionEntity, String document) {
		Map<Mention, Entity> result = new HashMap<Mention, Entity>();
		
		Mention[] mentions = new Mention[mentionEntity.size()];
		int counter = 0;
		for(Mention mention : mentionEntity.keySet()) {
			mentions[counter++] = mention;			
		}
		// Runs are built from neighbours in this sorted order.
		Arrays.sort(mentions);

		for(Mention mention : mentions) {
			System.out.println(mention.getMention() + "\t" + mentionEntity.get(mention));
		}
		
		for(int start = 0; start < mentions.length; start++) {
			Mention mention = mentions[start];
			String info = mentionEntity.get(mention);
			String[] str = info.split("::");
			if(str[0].equalsIgnoreCase("O")) continue;
			
			// extend over following tokens linked to the same entity
			int i;
			// i stops at the first token with a different entity or at the array end, so the run
			// covers start to start + i - 1.
			for(i = 1; start + i < mentions.length; i++) {
				String info2 = mentionEntity.get(mentions[start + i]);
				String[] str2 = info2.split("::");
				if(!str2[1].equalsIgnoreCase(str[1])) break;
			}
			
			Mention m = new Mention();
			m.setCharOffset(mention.getCharOffset());
			m.setEndOffset(mentions[start + i - 1].getEndOffset());
			m.setCharLength(m.getEndOffset() - m.getCharOffset());
			m.setType(str[0]);
			
			// The surface text runs from the run's start to one character before the next token,
			// or to the document end; a run at 9 with the next token at 20 gives substring(9, 19).
			int end = start + i < mentions.length ? mentions[start + i].getCharOffset() - 1 : document.length();
			String name = document.substring(mention.getCharOffset(), end);
			
			// This skip, like "O" and "--NM--", leaves start unchanged, so the rest of the run is
			// retried as its own runs. It also guards charAt(0) below.
			if(name.length() == 0) continue;
			
			if(str[1].equalsIgnoreCase("--NM--")) continue;

			m.setMention(name);
			// The id comes from DataStore; only a positive id counts as a known entity.
			Entity entity = new Entity(str[1], DataStore.getIdforEntity(str[1]));
			
			// A known entity also needs a score at or above threshold, and PERSON spans need at
			// least 0.3 or fall back to --NME--.
			if(entity.getId() > 0 && Double.parseDouble(str[2]) >= threshold) {
				if(str[0].equalsIgnoreCase("PERSON")) {
					if(Double.parseDouble(str[2]) >= 0.3) {
						result.put(m, entity);
					}
					else {
						result.put(m, new Entity("--NME--", -1));
					}
				}
				else
					result.put(m, entity);
			}
			else {
				// Unknown or low-scoring spans are kept as --NME-- only if they start with an
				// ASCII capital letter; others are dropped.
				char ch = m.getMention().charAt(0);
				if(ch >= 'A' && ch <= 'Z') {
					result.put(m, new Entity("--NME--", -1));
				}
			}
			// Skips the merged tokens; the loop increment then moves to the token after the run.
			start += i - 1;
		}
		return result;
	}

	/**
	 * True when every character is an ASCII digit 0-9; an empty string also gives true.
	 */
	public static boolean isNumber(String token) {
		for(int i = 0; i < token.length(); i++) {
			char ch = token.charAt(i);
			if(ch < 48 || ch > 57) return false;
		}
		return true;
	}
	
	/**
	 * Neither pattern holds regex metacharacters, so replaceAll replaces them literally.
	 */
	private String convertString(String str) {
		str = str.replaceAll("-LRB-", "(");
		str = str.replaceAll("-RRB-", ")");
		
		return str;
	}
	
	/**
	 * Documents are visited in HashMap iteration order, so which ones LIMIT selects does not
	 * follow corpus order. Each selected document is disambiguated remotely, merged by
	 * standardize, rekeyed by start offset and scored. The counts are summed across documents
	 * before precision, recall and F1 are computed once.
	 */
	public void runExperiment(String corpus) throws Exception {
		log = "";
		String mentionEntityLog = "";
		long beginTime = System.currentTimeMillis();
		
		int r = 0;
		int m = 0;
		int p = 0;
		int ner = 0;
		for(String title : file2text.keySet()) {
			// filter is matched as a substring of the title; null selects every document.
			if(filter != null && title.indexOf(filter) == -1) continue;
			// Post-decrement: with LIMIT 5 the check passes five times and stops at the sixth
			// document.
			if(LIMIT-- == 0) break;
			
			System.out.println(title + " " + LIMIT);
			mentionEntityLog += "-DOCSTART-\t" + title + "\n";
			log += title + "\n";
			numberOfFiles++;
			TIntObjectHashMap<String> mentionEntity = null;
			String document = file2text.get(title);
			
			// call to the wrapper
			Map<Mention, Entity> result = standardize(server.disambiguate(document, nerModel), document);

			Map<Mention, Entity> res = new HashMap<Mention, Entity>();
			for(Mention mention : result.keySet()) {
				System.out.println(mention.getMention() + " " + mention.getCharOffset() + " " + result.get(mention).getName());
				mentionEntityLog += mention.getCharOffset() + "\t" + mention.getMention() + "\t" + result.get(mention).getName() + "\t" + mention.getType() + "\n";
				
				Mention men = new Mention();
				men.setCharOffset(mention.getCharOffset());
				men.setCharLength(mention.getMention().length());
				men.setType(mention.getType());
				men.setMention(mention.getMention());
				
				Entity entity = result.get(mention);
				res.put(men, new Entity(entity.getName(), entity.getId()));
			}
			
			mentionEntity = new TIntObjectHashMap<String>();
			// Two spans starting at the same offset leave only the later one in iteration order.
			for(Mention mention : res.keySet()) {
				mentionEntity.put(mention.getCharOffset(), mention.getMention() + "::" + res.get(mention).getName() + "::" + mention.getType());
			}

			// conduct the evaluation
			int[] counts = null;
			if(evaluateStrong) counts = evaluateStrong(mentionEntity, file2entities.get(title));
			else counts = evaluateWeak(mentionEntity, file2entities.get(title));

			// counts[0] is the system total (precision denominator) and counts[1] the gold total
			// (recall denominator).
			p += counts[0];
			r += counts[1];
			m += counts[3];
			ner += counts[2];
		}
		
		System.out.println("==============Disambiguation results===========");
		log += "==============Disambiguation results===========\n";
		// Example: 80 matches, 100 counted annotations and 120 gold give precision 0.8, recall
		// about 0.667 and F1 about 0.727. Zero totals give NaN or Infinity rather than an
		// exception.
		double pre = (double)m / p;
		double re = (double)m / r;
		double f = (pre * re * 2) / (pre + re);
		
		// compute total scores
		System.out.println("Pre: " + pre + "\t Rec: " + re + "\t F1: " + f);
		log += "Pre: " + pre + "\t Rec: " + re + "\t F1: " + f + "\n";

		// compute NER
		pre = (double)ner / p;
		re = (double)ner / r;
		f = (pre * re * 2) / (pre + re);
		
		System.out.println("NER Pre: " + (double)ner / p + "\t NER Rec: " + (double)ner / r + "\t F1: " + f);
		long time = System.currentTimeMillis() - beginTime;
		System.out.println("Disambiguate " + numberOfFiles + " files with " + r + " mentions in: " + time + "ms.");
		
		log += "NER Pre: " + (double)ner / p + "\t NER Rec: " + (double)ner / r + "\t F1: " + f + "\n";
		log += "Disambiguate " + numberOfFiles + " files with " + r + " mentions in: " + time + "ms.\n";
		
		// A null filter yields file names containing "null".
		Utils.writeContent("./results-" + filter, log);
		Utils.writeContent("./results-" + filter + "-alllog", mentionEntityLog);
	}
	
	String f1log = "";
	/**
	 * args[0], "conll" or "ace", is required; other values leave corpus null and the load fails.
	 * Then, optionally: filter, limit, host, threshold, NER model path.
	 */
	public static void main(String[] args) throws Exception {
		JALLELIXExp exp = null;
		String corpus = null;
		
		String filter = "testb";
		if(args[0].equalsIgnoreCase("conll")) {
			corpus = "./data/jallelix/CoNLL-YAGO2.tsv";
		}
		else if(args[0].equalsIgnoreCase("ace")) {
			corpus = "./data/jallelix/ACE.tsv";
		}
		
		if(args.length > 1) filter = args[1];
		if(args.length > 2) LIMIT = Integer.parseInt(args[2]);
		if(args.length > 3) host = args[3];
		if(args.length > 4) threshold = Double.parseDouble(args[4]);
		if(args.length > 5) nerModel = args[5];
		
		exp = new JALLELIXExp(corpus, filter);
		exp.runExperiment(corpus);
	}
}
