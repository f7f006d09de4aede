package tk;

/**
 * Configuration file.
 * 
 */
public class Settings {
	/** Similarity threshold above which two words are considered similar by word2vec. */
	public static double WORD_VEC_THRESHOLD = 0.5;
	
	/** L2 Distance between two predicates in TransE. */
	public static double PREDICATE_DISTANCE_THRESHOLD;
	
	/** Threshold for interesting concepts for a predicate, measured in terms of PMI. */
	public static double INTERESTING_CONCEPT_THRESHOLD = 0.1;
	
	/** Similarity threshold above which two words are considered similar by WordNet. */
	public static double WORD_NET_THESHOLD = 0.6;
	
	/** C regularization factor. */
	public static double C = 1.0;
	
	/** K for KNN. */
	public static int TOP_K = 10;
	
	/** Maximum length of a path. */
	public static int LIMIT_LENGTH = 8;
	
	/** Tolerance threshold. */
	public static double EPS = 1E-9;
	
	/** File contains raw mention-entity dictionary. */
	public static String MENTION_ENTITY_RAW = "./kb-data/mention-entity-dictionary";
	
	/** File contains raw mention-concept dictionary. */
	public static String MENTION_CONCEPT_RAW = "./kb-data/mention-concept-dictionary";
	
	/** File contains raw relation path dictionary. */
	public static String ENTITY_ENTITY_RELATION_RAW = "./kb-data/dependencyPath-relations";
	
	/** File contains mapping between predicate IDs and sentence IDs. */
	public static String PREDICATE_SENTENCE_IDS = "./kb-data/predicate-sentenceIds";
	
	/** File contains the categories of each Wikipedia entity raw. */
	public static String ENTITY_WIKIPEDIA_CATEGORIES_RAW = "./kb-data/entity-categories-raw";
	
	/** File contains the info-boxes of each Wikipedia entity raw. */
	public static String ENTITY_INFOBOX_RAW = "./kb-data/info-box";
	
	/** File contains entity-ID dictionary. */
	public static String ENTITY_DICTIONARY = "./kb-data/entity-dictionary";
	
	/** File contains mention-ID dictionary. */
	public static String MENTION_DICTIONARY = "./kb-data/mention-dictionary";
	
	/** File contains category-ID dictionary. */
	public static String CATEGORY_DICTIONARY = "./kb-data/category-dictionary";
	
	/** File contains IDFs of categories. */
	public static String CATEGORY_IDF = "./kb-data/domain_idf";
	
	/** File contains categories of each entity. */
	public static String ENTITY_CATEGORIES = "./kb-data/entity-categories";
	
	/** File contains token-ID dictionary. */
	public static String TOKEN_DICTIONARY = "./kb-data/token-dictionary";
	
	/** File contains old token-ID dictionary. */
	public static String TOKEN_DICTIONARY_OLD = "./kb-data/token2Id-old";
	
	/** File contains NE types of entities. */
	public static String ENTITY_NETYPE = "./kb-data/entity-neType";
	
	/** File contains types of entities. */
	public static String ENTITY_TYPE = "./kb-data/entity-Type";

	/** File contains country names. */
	public static String COUNTRY_DICTIONARY = "./kb-data/countries";

	/** Nationality words and their countries (BNEDStore). */
	public static String NATIONALITY_DICTIONARY = "./kb-data/nationalities";

	/** Gazetteer: a surface form and its labels (BNEDStore). */
	public static String GAZETTEER = "./kb-data/gazetteer";
	
	/** yago taxonomy. */
	public static String YAGO_TAXONOMY = "./kb-data/yagoTaxonomy.tsv";
	
	/** BNED wordnet domains. */
	public static String WORDNET_DOMAIN = "./kb-data/bnedWordnetDomains";
	
	/** wordnet domain hierarchy . */
	public static String WORDNET_DOMAIN_HIERARCHY = "./kb-data/wordnetDomainHierarchy.ttl";
	
	/** File contains domain names. */
	public static String DOMAINS = "./data/jallelix/domains";
	
	/** File path to save the features. */
	public static String FEATURE_FILE = "./data/jallelix/feature-file";
	
	/** Dependency/predicate path dictionary. */
	public static String DEPENDENCY_RELATION_DICTIONARY = "./data/jallelix/relation_id";
	
	/** Mention-entity dictionary for entity linking. */
	public static String MENTION_ENTITY = "./kb-data/mention-entity";
	
	/** File contains entity-keyword list. */
	public static String ENTITY_KEYTOKENS = "./kb-data/entity-keytokens";
	
	/** File contains entity-keyentity list. */
	public static String ENTITY_KEYENTITIES = "./kb-data/entity-keyentities";
	
	/** File contains linguistic features of entities. */
	public static String ENTITY_LINGUISTIC = "./kb-data/entity_ling_features";
	
	/** File contains gender facts. */
	public static String GENDER_FACTS = "./data/yago/genderFacts";
	
	/** File contains TSV facts from Yago. */
	public static String YAGO_FACTS = "./data/yago/yagoFacts.tsv";
	
	/** File contains Yago predicates. */
	public static String YAGO_PREDICATES = "./data/yago/yagoPredicates";
	
	/** File contains Google's predicates. */
	public static String TK_PREDICATES = "./data/google/predicates";
	
	/** File contains Yago person entity IDs. */
	public static String YAGO_PERSON_IDS = "./data/yago/personIds";
	
	/** File contains Yago location entity facts. */
	public static String YAGO_LOCATIONS = "./data/yago/yagoGeonamesEntityIds.tsv";
	
	/** File contains Yago location entity IDs. */
	public static String YAGO_LOCATION_IDS = "./data/yago/locationIds";
	
	/** File contains Yago organization Ids . */
	public static String YAGO_ORG_IDS = "./data/yago/orgIds";
	
	/** File contains training corpus for NE type model. */
	public static String ENTITY_NETYPE_CORPUS_RAW = "./entity-type/popular.tsv";
	
	/** File contains processed training corpus for NE type model. */
	public static String ENTITY_NETYPE_CORPUS = "./entity-type/experiments/corpus.tsv";
	
	/** File contains entity vectors for NE type model. */
	public static String ENTITY_NETYPE_VECTOR = "./entity-type/experiments/entity-vector.tsv";
	
	/** File contains WikiNE model. */
	public static String ENTITY_NETYPE_MODEL = "./entity-type/experiments/wikine-model";
	
	/** File contains IDF of tokens in the new corpus. */
	public static String ENE_TOKEN_IDF = "./entity-type/experiments/token-idf";
	
	/** File contains first paragraph of Wikipedia articles. */
	public static String ENTITY_FIRST_PARAGRAPH = "./kb-data/entity-firstParagraph";
	
	/** File contains info-box type dictionary. */
	public static String INFOBOX_TYPE_DICTIONARY = "./entity-type/info-box-type";  
	
	/** File contains info-box type hierarchy. */
	public static String TYPE_HIERARCHY = "./entity-type/infobox/type-hierarchy";
	
	/** Predicate-predicate similarity measure.*/
	public static String PREDICATE_PREDICATE_SIM = "./kb-data/tklib/predicate-pair-similarity";
	
	/** Predicate-predicate co-occurrence counter.*/
	public static String PREDICATE_COUNTER = "./kb-data/tklib/predicate-counter";
	
	/**Predicate-Type statistics in infobox entity-relation corpus. */
	public static String PREDICATE_TYPE_STATISTICS = "./kb-data/tklib/predicate-type-statistics";
	
	/** Predicate-entity statistics in infobox entity-relation corpus. */
	public static String PREDICATE_ENTITY_STATISTICS = "./kb-data/tklib/predicate-entity-statistics";
	
	/**predicate dictionary. */
	public static String PREDICATE_DICTIONARY = "./kb-data/tklib/predicate-dictionary";
	
	/**predicate updates. */ 
	public static String PREDICATE_UPDATES = "./kb-data/predicate-updates";
	
	/**predicate to Wordsense. */
	public static String PREDICATE_WORDSENSE = "./data/wordnet/predId2wordsense";

	/**predicate to cluster. */
	public static String PREDICATE_CLUSTER = "./kb-data/tklib/predId2cluster";
	
	/**WordNet verbs. */
	public static String VERBS = "./data/wordnet/verbs";
	
	/**Predicates from Wikipedia. */
	public static String WIKIPEDIA_PREDICATE_RAW = "./kb-data/wikipedia-predicates.raw";
	
	/** Corpus location for ERD. */
	public static String BIOGRAPHY_CORPUS = "./jallelix-rd/experiments/biography-clueweb";
	
	/** entity relation corpus. */
	public static String ROOT_CORPUS = "./jallelix-rd/experiments/wikipedia/";
	
	/** Trained model parameters. */
	public static String PARAMETER_FILE = "./models/parameters";
	
	/** train test info. */
	public static String TRAIN_TEST_INFO = "./jallelix-rd/experiments/wikipedia/train-test-info";
	
	/** Trained model for predicates. */
	public static String PREDICATE_PARAMETER_FILE = "./models/predicate-parameters";
	
	
	/** Trained model for relation extraction. */
	public static String RELATION_EXTRACTION_PARAMETER_FILE = "./models/relation-extraction-parameters";
	
	/** People-related noun phrases.*/
	public static String PEOPLE_RELATED_NOUNS = "./kb-data/people-related-nouns";
	
	/** Wikipedia pages full text for people entities. */
	public static String WIKIPEDIA_PEOPLE_PAGES = "./kb-data/wikipedia-people-pages-text";
	
	/** Wikipedia text.*/
	public static String WIKIPEDIA_FULL_PAGES = "./kb-data/wikipedia-full-text"; 
	
	/** Wikipedia full pages for people entities.*/
	public static String WIKIPEDIA_PEOPLE_PAGES_FULL = "./kb-data/wikipedia-people-pages-full";
	
	/** Wikipedia text full sentence.*/
	public static String WIKIPEDIA_PEOPLE_PAGES_FULL_SENTENCE = "./kb-data/wikipedia-people-pages-full-sentences";
	
	/** Annotated relation facts*/
	public static String ANNOTATED_FACTS = "./kb-data/erd-facts";
	
}
