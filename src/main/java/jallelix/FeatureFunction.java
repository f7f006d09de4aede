/*
 * Scores candidate entities for mentions and relates pairs of entities. The scores are string
 * overlap, mention-entity priors, overlap of sorted context token ids and linguistic feature ids,
 * and category coherence through the WordNet domain hierarchy weighted by normalized category IDF.
 * Each lookup table is a static field filled from a file on the first call of its getter, so no
 * setup call is needed. Each loader sets its field before reading, so after an exception the
 * partly filled table is kept and never reloaded. Several scores add EPSILON so that a candidate
 * with zero overlap still gets a positive value.
 */
package jallelix;

import basics.Normalize;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.maltparser.core.helper.HashSet;

import tk.Settings;
import tk.bravezo.WordnetDomainHierarchy;
import tk.datastructure.Entity;
import tk.datastructure.Mention;
import tk.lsh.Common;
import tk.lsh.LSHTable;
import tk.calnovan.DataStore;
import tk.calnovan.Standardize;
import tk.calnovan.Utils;

public class FeatureFunction {
	/**
	 * Added to most scores so that a candidate with no overlap still gets a strictly positive
	 * value.
	 */
	public static double                                    EPSILON                  = 1e-8;		
	/**
	 * Maps an entity id to at most 200 linguistic feature ids, filled by
	 * loadEntityLinguisticFeaturesIds.
	 */
	private static TIntObjectHashMap<long[]>              entityLinguisticFeatureIds;
	private static TObjectDoubleHashMap<String>           category2Idf;
	/**
	 * Largest IDF seen while loading; getIDF divides by it, so its results fall in [0, 1] when all
	 * IDFs are non-negative.
	 */
	private static double                                 maxCategoryIDF          = 0.0;
	/**
	 * Maps a normalized mention to the entity names annotated for it in the CoNLL-YAGO2 and ACE
	 * corpora, built by getEntities.
	 */
	private static Map<String, Set<String>>               mention2entities;
	private static TObjectIntHashMap<String>                entity2id;
	/**
	 * Maps a mention key to entity ids from the mention_entities file; it is loaded only by
	 * isYagoAidaMapping, together with entity2id.
	 */
	private static Map<String, TIntHashSet>               m2e;
	/**
	 * Maps an entity name to the NER types it carries in the CoNLL-YAGO2 corpus.
	 */
	private static Map<String, Set<String>>               entity2ner;
	/**
	 * Maps a linguistic feature id to its weight for each NE type.
	 */
	private static TLongObjectHashMap<TObjectIntHashMap<String>>   lingNETypeMap;	
	
	/**
	 * Returns the weight of an NE type for a linguistic feature and loads the table on the first
	 * call; a feature or type missing from the file gives 0, which is Trove's no-entry value for
	 * an absent key.
	 */
	public static int getLingFeatureNETypeWeight(long lingFeature, String NEType){
		if(lingNETypeMap==null){
			try{
				System.out.print("Loading lingNEType map...");
				lingNETypeMap = new TLongObjectHashMap<TObjectIntHashMap<String>>();
				List<String> lines = Utils.getContent("./data/jallelix/ling_ne_type");
				int counter = 0;
				for(String line : lines){
					counter++;
					if(counter%500000 == 0)
						System.out.print(counter + "...");
					// Each line is a feature id followed by type and weight pairs, e.g. 42 PER 7
					// LOC 2 maps feature 42 to {PER=7, LOC=2}; a line holding only the id is
					// skipped.
					String[] str = line.split("\t");
					if(str.length>1){
						long key = Long.parseLong(str[0]);
						TObjectIntHashMap<String> typeWeights = new TObjectIntHashMap<String>();
						for(int i=1; i<str.length; i+=2){
							typeWeights.put(str[i], Integer.parseInt(str[i+1]));
						}
						lingNETypeMap.put(key, typeWeights);
						
					}
				}
				System.out.println("lingNEType loaded!");

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		TObjectIntHashMap<String> typeWeights = lingNETypeMap.get(lingFeature);
		if(typeWeights==null)
			return 0;
		return typeWeights.get(NEType);
	}

	/**
	 * Returns the entity names annotated for a mention in the two corpora, or null if the
	 * normalized mention never occurs; the map is built on the first call.
	 */
	public static Set<String> getEntities(String mention){
		if(mention2entities==null){
			mention2entities = new HashMap<String, Set<String>>();
			try {
				String corpus = "./data/jallelix/CoNLL-YAGO2.tsv";
				FileInputStream fis = new FileInputStream(corpus);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				String line;
				while ((line = bufReader.readLine()) != null) {
					if(line.startsWith("-DOCSTART-"))
						continue;
					if(line.equalsIgnoreCase("")){
						
					}
					String[] str = line.split("\t");
					// Only rows tagged B add a pair; the mention comes from column 2, and the
					// entity in column 3 is URL-decoded and passed through unicodeConverter.
					if(str.length>2 && str[1].equalsIgnoreCase("B")){
						String entity = str[3];
						entity = Standardize.unicodeConverter(URLDecoder.decode(entity, "UTF-8"));
						// Mentions go through conflateMention and then Normalize.string, the same
						// steps as the lookup at the end of this method. Both must change together.
						String normMention = Standardize.conflateMention(str[2]);
						normMention = Normalize.string(normMention);						
						Set<String> entities = mention2entities.get(normMention);
						if(entities==null){
							entities = new HashSet<String>();
							mention2entities.put(normMention, entities);
						}
						entities.add(entity);
					}
				}
				isr.close();
				fis.close();
				
				// The second corpus is parsed the same way and adds to the same sets, so a
				// mention's entities are the union over both files.
				corpus = "./data/jallelix/ACE.tsv";
				fis = new FileInputStream(corpus);
				isr = new InputStreamReader(fis, "UTF-8");
				bufReader = new BufferedReader(isr);
				while ((line = bufReader.readLine()) != null) {
					if(line.startsWith("-DOCSTART-"))
						continue;
					if(line.equalsIgnoreCase("")){
						
					}
					String[] str = line.split("\t");
					if(str.length>2 && str[1].equalsIgnoreCase("B")){
						String entity = str[3];
						entity = Standardize.unicodeConverter(URLDecoder.decode(entity, "UTF-8"));
						String normMention = Standardize.conflateMention(str[2]);
						normMention = Normalize.string(normMention);						
						Set<String> entities = mention2entities.get(normMention);
						if(entities==null){
							entities = new HashSet<String>();
							mention2entities.put(normMention, entities);
						}
						entities.add(entity);
					}
				}
				isr.close();
				fis.close();				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String normMention = Standardize.conflateMention(mention);
		normMention = Normalize.string(normMention);
		return mention2entities.get(normMention);
	}
	
	private static void loadMentionEntities() throws IOException{
		System.out.print("Loading Mention-entities...");
		m2e = new HashMap<String, TIntHashSet>();
		int counter = 0;
		// Each line is a mention key followed by entity ids; a repeated key replaces the earlier
		// set instead of merging with it.
		for(String line : Utils.getContent("./data/jallelix/mention_entities")){
			counter++;
			if(counter%1000000 == 0)
				System.out.print(counter + "...");
			String[] str = line.split("\t");
			TIntHashSet entities = new TIntHashSet();
			for(int i=1; i<str.length; i++){
				entities.add(Integer.parseInt(str[i]));				
			}
			m2e.put(str[0], entities);			
		}
		System.out.println("Mention-entities loaded!");

	}
	
	/**
	 * Tells whether the candidate list for the normalized mention contains the entity's id. Both
	 * tables load on the first call, which is detected by entity2id being null. An unknown
	 * mention, or an entity with no id, gives false; id 0 counts as missing because Trove returns
	 * 0 for absent keys.
	 */
	public static boolean isYagoAidaMapping(String mention, String entity){
		if(entity2id==null){
			entity2id = new TObjectIntHashMap<String>();
			try {
				loadMentionEntities();
				
				String file = "./data/jallelix/entity_id";
				FileInputStream fis = new FileInputStream(file);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				String line;
				while ((line = bufReader.readLine()) != null) {
					String[] str = line.split("\t");
					String name = Standardize.unicodeConverter(str[0]);
					entity2id.put(name, Integer.parseInt(str[1]));
				}
				isr.close();
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Keys of m2e are used exactly as read from the file, so a key matches only if it was
		// stored in this normalized form.
		String normMention = Standardize.conflateMention(mention);
		normMention = Normalize.string(normMention);
		TIntHashSet set = m2e.get(normMention);
		if(set==null)
			return false;
		int id = entity2id.get(entity);
		if(id==0)
			return false;
		return set.contains(id);
	}

	/**
	 * Returns the NER types seen for an entity name in CoNLL-YAGO2, or null if there are none.
	 * Only rows tagged B with exactly five columns count, and the type is taken from column 4.
	 */
	public static Set<String> getNERType(String entity){
		if(entity2ner==null){
			entity2ner = new HashMap<String, Set<String>>();
			try {
				String corpus = "./data/jallelix/CoNLL-YAGO2.tsv";
				FileInputStream fis = new FileInputStream(corpus);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufReader = new BufferedReader(isr);
				String line;
				while ((line = bufReader.readLine()) != null) {
					if(line.startsWith("-DOCSTART-"))
						continue;
					if(line.equalsIgnoreCase("")){
						
					}
					String[] str = line.split("\t");
					if(str.length==5 && str[1].equalsIgnoreCase("B")){
						String name = str[3];
						name = Standardize.unicodeConverter(URLDecoder.decode(name, "UTF-8"));
						Set<String> types = entity2ner.get(name);
						if(types==null){
							types = new HashSet<String>();
							entity2ner.put(name, types);
						}
						types.add(str[4]);
					}
				}
				isr.close();
				fis.close();				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
		return entity2ner.get(entity);
	}

	/**
	 * Reads an entity id followed by feature and count pairs on each line, and stops at end of
	 * file or at the first empty line.
	 */
	private static void loadEntityLinguisticFeaturesIds() throws IOException {
		int M = 200;
		entityLinguisticFeatureIds = new TIntObjectHashMap<long[]>();
		System.out.print("Loading entity-LingFeatures...");
		int counter = 0;
		FileInputStream fis = new FileInputStream(Settings.ENTITY_LINGUISTIC);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		String line;
		while (true) {
			counter++;
			if(counter%500000 == 0)
				System.out.print(counter + "...");
			line = bufReader.readLine();
			if (line == null || line.isEmpty()) {
				break;
			}else {
				String[] str = line.split("\t");
				// keep only the M most frequent features of an entity
				if(str.length/2>M){
					long[] features = new long[M];
					// Counts are negated so that an ascending sort puts the largest first; element
					// M-1 then holds the M-th largest count. Example with M=2 and counts 5, 9, 7:
					// the sorted values are -9, -7, -5, the threshold is 7, and the features with
					// counts 9 and 7 are kept.
					int[] negatedCounts = new int[str.length/2];
					for(int i=1; i<str.length; i+=2){
						negatedCounts[i/2] = -Integer.parseInt(str[i+1]);
					}
					Arrays.sort(negatedCounts);
					int threshold = -negatedCounts[M-1];
					int kept=0;
					// Features are kept in file order; when several tie at the threshold, the
					// earlier ones fill the remaining slots and the loop stops at M.
					for(int i=1; i<str.length; i+=2){
						int val = Integer.parseInt(str[i+1]);
						if(val>=threshold) {
							features[kept++] = Long.parseLong(str[i]);
						}
						if(kept==M) break;
					}
					entityLinguisticFeatureIds.put(Integer.parseInt(str[0]), features);
				}else{
					long[] features = new long[str.length/2];
					// i/2 maps the pair starting at column 1, 3, 5 to slot 0, 1, 2.
					for(int i=1; i<str.length; i+=2){
						features[i/2] = Long.parseLong(str[i]);
					}
					entityLinguisticFeatureIds.put(Integer.parseInt(str[0]), features);
				}
			}
		}
		isr.close();
		fis.close();
		System.out.println("entity-LingFeatures loaded!");
	}

	/**
	 * Returns the feature ids of an entity, or null if it has none; the table loads on the first
	 * call.
	 */
	public static long[] getLinguisticFeatures(int entityId){
		if(entityLinguisticFeatureIds == null){
			try {
				loadEntityLinguisticFeaturesIds();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		return entityLinguisticFeatureIds.get(entityId);
	}	
	
	
	private static void loadCategoryIDF() throws IOException {
		System.out.print("Loading category-idf...");
		category2Idf = new TObjectDoubleHashMap<String>();
		int counter = 0;
		FileInputStream fis = new FileInputStream(Settings.CATEGORY_IDF);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		String line;
		while (true) {
			counter++;
			if(counter%500000 == 0)
				System.out.print(counter + "...");			
			line = bufReader.readLine();
			if (line == null || line.isEmpty()) {
				break;
			}else {
				counter++;
				if(counter%100000 == 0)
					System.out.print(counter + "...");
				// Each line is a category and its IDF; the loop stops at end of file or at the
				// first empty line.
				String[] str = line.split("\t");
				double d = Double.parseDouble(str[1]);
				if(maxCategoryIDF < d)
					maxCategoryIDF = d;
				category2Idf.put(str[0], d);
			}
		}
		isr.close();
		fis.close();
		System.out.println("Category-idf loaded!");
	}
	
	/**
	 * Returns the category's IDF divided by the largest IDF; e.g. an IDF of 3 with a maximum of 12
	 * returns 0.25. An unknown category gives 0, Trove's no-entry value.
	 */
	public static double getIDF(String category){
		if(category2Idf == null){
			try {
				loadCategoryIDF();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return category2Idf.get(category)/maxCategoryIDF;
	}	
	
	
	/**
	 * Jaccard overlap of the token-level counters of the mention text and the entity name; the
	 * --NME-- candidate scores 0, without EPSILON.
	 */
	public static double getStringMatchingSimilarity(Mention mention, Entity entity) {
		if(entity.getName().equalsIgnoreCase("--NME--"))
			return 0;
		return LSHTable.getExactJaccard(Common.getCounterAtTokenLevel(mention.getMention()), Common.getCounterAtTokenLevel(entity.getName()))+EPSILON;
	}

	/**
	 * Uses Common.getCounter rather than the token-level counter, and also gives 0 for a candidate
	 * named --NM--.
	 */
	public static double getStringMatchingSimilarity(String mention, Entity entity) {
		if(entity.getName().equalsIgnoreCase("--NME--") || entity.getName().equalsIgnoreCase("--NM--"))
			return 0;
		return LSHTable.getExactJaccard(Common.getCounter(mention), Common.getCounter(entity.getName()))+EPSILON;
	}

	/**
	 * Prior that DataStore gives this entity for the mention text, plus EPSILON.
	 */
	public static double getMentionEntityPrior(Mention mention, Entity entity) {
		return DataStore.getEntityPriors(mention.getMention()).get(entity.getId())+EPSILON;
	}
	
	public static double getMentionEntityPrior(String mention, Entity entity) {
		return DataStore.getEntityPriors(mention).get(entity.getId())+EPSILON;
	}

	
	/**
	 * Overlap of the mention's context token ids with the entity's stored tokens; a context with
	 * no feature tokens gives EPSILON.
	 */
	public static double getMentionEntityContextSimilarity(Mention mention, Entity entity, MentionLocalContext localContext) {
		if(localContext.getFeatureTokenIds()==null)
			return EPSILON;
		
		int [] toks = new int[localContext.getFeatureTokenIds().length];
		for(int i=0; i< toks.length; i++){
			toks[i] = localContext.getFeatureTokenIds()[i].getKey();
		}

		return computeSimilarity(toks, DataStore.getTokens(entity.getId()))+EPSILON;
	}

	/**
	 * Counts the entries of toks that also appear in contexts and divides by the shorter length.
	 * The single forward pointer j finds matches only if both arrays are sorted ascending.
	 * Example: toks {1,3,5} and contexts {3,4,5,9} match on 3 and 5, so d=2 and the result is 2/3.
	 * Null or empty input gives 0. A repeated id in toks matches the same contexts entry again and
	 * is counted each time.
	 */
	public static double computeSimilarity(int[] toks, int[] contexts) {
		if (toks == null || contexts == null || toks.length == 0 || contexts.length == 0)
			return 0;
		int i=0, j=0;
		double d = 0;
		while (i < toks.length) {
			while(j < contexts.length && contexts[j] < toks[i])
				j++;
			if(j < contexts.length && contexts[j] == toks[i])
				d++;
			i++;
		}
		return d / Math.min(toks.length, contexts.length);
	}
	
	/**
	 * Same merge count as the int version, for long feature ids; both arrays must be sorted
	 * ascending here too.
	 */
	public static double computeSimilarity(long[] toks, long[] contexts) {
		if (toks == null || contexts == null || toks.length == 0 || contexts.length == 0)
			return 0;
		int i=0, j=0;
		double d = 0;
		while (i < toks.length) {
			while(j < contexts.length && contexts[j] < toks[i])
				j++;
			if(j < contexts.length && contexts[j] == toks[i])
				d++;
			i++;
		}
		return d / Math.min(toks.length, contexts.length);
	}	

	/**
	 * Overlap of the mention's linguistic features with the entity's stored features. A mention
	 * with no features gives EPSILON, and so does an entity with no features, through
	 * computeSimilarity's null check.
	 */
	public static double getMentionEntityLinguisticFeatureSimilarity(Mention mention, Entity entity, MentionLocalContext localContext) {
		if(localContext.getLinguisticFeatures()==null)
			return EPSILON;
		
		long [] toks = new long[localContext.getLinguisticFeatures().length];
		for(int i=0; i< toks.length; i++){
			toks[i] = localContext.getLinguisticFeatures()[i].getKey();
		}

		return computeSimilarity(toks, getLinguisticFeatures(entity.getId()))+EPSILON;
	}
	
	/**
	 * Overlap of the stored context tokens of two entities, plus EPSILON.
	 */
	public static double getEntityEntityContextRelatedness(Entity entity1, Entity entity2) {
		return computeSimilarity(DataStore.getTokens(entity1.getId()), DataStore.getTokens(entity2.getId()))+EPSILON;
	}

	public static double DEFAULT_SIM = 0.1;

	/**
	 * Finds the categories that appear both on an ancestor path of src and on one of dst, and
	 * returns the highest normalized IDF among them, or 0 if the paths share none. traceRoot(dst)
	 * is called again for each category on the src side.
	 */
	public static double getCategoryCategoryCoherence(String src, String dst) {
		double res = 0;
		for (List<String> l : WordnetDomainHierarchy.traceRoot(src)) {
			for (String category : l) {
				for (List<String> branches : WordnetDomainHierarchy.traceRoot(dst)) {
					for (String branch : branches) {
						if (category.equalsIgnoreCase(branch)) {
							double coh = getIDF(category);
							if (coh > res)
								res = coh;
							// This exits only the current dst path after its first match; the
							// other dst paths are still scanned.
							break;
						}
					}
				}
			}
		}
		return res;
	}

	/**
	 * Two entities with the same id, other than 0 and -1, score 1 at once. Otherwise the score is
	 * the best coherence over all pairs of their categories plus the Jaccard overlap of their
	 * names, so it can exceed 1.
	 */
	public static double getEntityEntityCategoryCoherence(Entity entity1, Entity entity2) {
		if(entity1.getId()!=-1 && entity1.getId()!=0 && entity1.getId()==entity2.getId())
			return 1;
		double res = 0;
		// If either entity has no category list, the score is EPSILON, with no name overlap added.
		if (DataStore.getCategoryIdsForEntity(entity1.getId()) == null || DataStore.getCategoryIdsForEntity(entity2.getId()) == null)
			return EPSILON;
		for (int src : DataStore.getCategoryIdsForEntity(entity1.getId())) {
			for (int dst : DataStore.getCategoryIdsForEntity(entity2.getId())) {
				String cate1 = DataStore.getCategoryFromId(src);
				// Category names get a prefix and underscores before they go to traceRoot, e.g.
				// Rock bands becomes wikicategory_Rock_bands.
				cate1 = "wikicategory_" + cate1.replaceAll(" ", "_");
				String cate2 = DataStore.getCategoryFromId(dst);
				cate2 = "wikicategory_" + cate2.replaceAll(" ", "_");
				double coh = getCategoryCategoryCoherence(cate1, cate2);
				if (coh > res)
					res = coh;
			}
		}
		// Name overlap is added only when neither entity is --NME--.
		if(!entity1.getName().equalsIgnoreCase("--NME--") && !entity2.getName().equalsIgnoreCase("--NME--"))
			res += LSHTable.getExactJaccard(Common.getCounterAtTokenLevel(entity1.getName()), Common.getCounterAtTokenLevel(entity2.getName()));
		return res+EPSILON;
	}

}
