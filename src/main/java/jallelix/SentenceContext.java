package jallelix;

import edu.stanford.nlp.ling.CoreLabel;
import edu.stanford.nlp.ling.SentenceUtils;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.trees.Tree;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;
import gnu.trove.set.hash.TLongHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.datastructure.Entity;
import tk.datastructure.Mention;
import tk.datastructure.Node;
import tk.lsh.LSHTable;
import tk.calnovan.DataStore;
import tk.calnovan.wrapper.StanfordParserWrapper;

// This class contains all information we need for processing a sentence
public class SentenceContext {
	// sentence that needs to be annotated
	private String sentence;
	
	private LexicalizedParser lp;
	
	// limit length for a sentence
	private int limitNumTokens = 60;
	
	// constructed from sentence, use #mpi.tokenizer.data.TokenizerManager to construct everything
	private Tokens tokens;
		
	// id is a list of token ids that in which there are possible mentions
	// if the sentence has more tokens than the limit then id is a list of all token ids
	// else id is a list of the tokens covered by the given nodes
	private List<Integer> tokenIds;
	
	// local context (linguistic features) for each token
	private List<MentionLocalContext> localContexts;
	
	// attach to each token a list of all possible entities or only one entity of --NM--
	private TIntObjectHashMap<Set<Entity>> token2entities;
	
	// all possible mentions from 1 token up to L tokens that contains a token, this can be null if there is no mention possible
	// map from each token to a set of mentions
	private TIntObjectHashMap<Set<Mention>> token2mentions;
	
	// a mention consists of at least 1 up to L tokens
	private int L = 5;
	
	// map from each token to a set of tokens from all entities the token can refer to
	// TIntHashSet is a set which is used for ease of access
	private TIntObjectHashMap<TIntHashSet> token2contextTokens = new TIntObjectHashMap<TIntHashSet>();
	
	// the offset start in the document
	private int startSentenceOffset;
	
	// most prior domain
	private String mostPriorDomain;
	
	// mentions with few candidate entities
	private Set<Mention> unambiguousMentions = new HashSet<Mention>();
	private Set<Mention> allUnambiguousMentions;

	// boolean matrix
	private boolean[][] parsedGraph = null;
	
	// dependency edges (left token, right token) with their relation labels
	private Map<Pair<Integer, Integer>, String> parsedTree;
	
	// 0 normal, 1 is upper, 2 is uppercase
	private int style = 2;
	private int[] styles;
	private boolean[] specialStyle;
	private boolean[] subjOfVerb;
	private TokenFeature[] tokenFeatures;
	private int numCountries = 0;
	
	public static boolean noisyCorpus =  false;
	
	/**
	 * Multiplier for chaining two linguistic features into one long. It is public and mutable, and
	 * changing it changes every combined feature.
	 */
	public static long HASH_CONSTANT = LSHTable.getPrime(999999999);
	private List<Node> nodes;
	/**
	 * Document character offset of the sentence start, against which node indexes are compared.
	 */
	private int beginOffset;
	private int startToken;
	
	/**
	 * All work happens here: tokenizing, styling and candidate lookup. lp and nodes are used only
	 * for sentences of at most limitNumTokens tokens.
	 */
	public SentenceContext(String sentence, int startToken, int beginOffset, LexicalizedParser lp, TokenFeature[] tokenFeatures, List<Node> nodes) {
		this.sentence = sentence;
		this.startToken = startToken;
		this.beginOffset = beginOffset;
		this.lp = lp;
		this.tokenFeatures = tokenFeatures;
		this.nodes = nodes;
		init();
	}
	
	private void init() {			
		System.out.println("creating context for: " + sentence);
		token2entities = new TIntObjectHashMap<Set<Entity>>();
		token2mentions = new TIntObjectHashMap<Set<Mention>>();
		tokenIds = new ArrayList<Integer>();
		
		tokens = TokenizerManager.parse("tmpFile", sentence, Tokenizer.type.pos, true);
		styles = new int[tokens.size()];
		specialStyle = new boolean[tokens.size()];
		
		// calculate the style of the whole sentence
		Entity nm = new Entity("--NM--".toLowerCase(), -1);
		Entity nme = new Entity("--NME--".toLowerCase(), -1);

		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.getToken(i);
			if (isSpecialCharacter(token.getOriginal())) // special character
				styles[i] = 4;
			else if (isNumber(token.getOriginal())) // is number
				styles[i] = 3;
			else if (isAllUpper(token.getOriginal())) // is uppercase
				styles[i] = 2;
			else if (isUpper(token.getOriginal())) {
				// The sentence style starts at 2 and only moves down. A capitalised word lowers it
				// to 1 and a lowercase word to 0, while numbers, symbols and all-caps tokens leave
				// it unchanged, so "THE Big dog" ends at 0.
				styles[i] = 1;
				if (style == 2)
					style = 1;
			} 
			else {
				styles[i] = 0;
				if (style == 1 || style == 2)
					style = 0;
			}
		}
		
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.getToken(i);
			// if sentence style is lowercase then any word that is upper or upper case is special
			// if sentence style is upper then any word that is uppercase is special
			boolean sStyle = false;
			if (style == 0) {
				if (styles[i] == 1 || styles[i] == 2)
					sStyle = true;
			} else if (style == 1) {
				if (styles[i] == 2)
					sStyle = true;
			}
			specialStyle[i] = sStyle;
			
			// the first token and tokens without special style get NM
			Set<Entity> entities = new HashSet<Entity>();
			// The first token always starts with NM, whatever its style. Other tokens get NM only
			// when their style is not special, and special ones start empty.
			if (i == 0)
				entities.add(nm); 
			else if (!specialStyle[i])
				entities.add(nm); 
			token2entities.put(i, entities);
			
			// Parentheses get the bracket tags -LRB- and -RRB-, matching the words passed to the
			// parser below.
			if (token.getOriginal().equalsIgnoreCase("("))
				token.setPOS("-LRB-");
			else if (token.getOriginal().equalsIgnoreCase(")"))
				token.setPOS("-RRB-");
		}

		// long sentences are not parsed; every token span up to L tokens is looked up instead
		if (tokens.size() > limitNumTokens) {
			for (int i = 0; i < tokens.size(); i++) {
				tokenIds.add(i);
				// j is the extra span length, so token i starts spans of 1 to L tokens. With L = 5
				// and i = 3 they are 3..3 through 3..7, cut at the last token.
				for (int j = 0; j < L; j++) {
					if (i + j < tokens.size()) {
						String mention = sentence.substring(tokens.getToken(i).getBeginIndex(), tokens.getToken(i + j).getEndIndex());
						Set<String> entities = DataStore.getEntitiesForMention(mention);
						Mention m = new Mention(mention, i, i + j, tokens.getToken(i).getBeginIndex(), mention.length(), -1, "UNKNOWN");
						// Every token inside the span receives the span's candidates and its
						// Mention, so one mention appears under several tokens.
						for (int t = i; t <= i + j; t++) {
							Set<Entity> candidates = token2entities.get(t);
							if (entities == null || entities.size() == 0) {
								continue;
							}
							
							for (String entityStr : entities) {
								Entity entity = new Entity(entityStr, DataStore.getIdforEntity(entityStr));
								candidates.add(entity);
							}
							
							Set<Mention> mentions = token2mentions.get(t);
							if (mentions == null) {
								mentions = new HashSet<Mention>();
								token2mentions.put(t, mentions);
							}
							mentions.add(m);
							// L doubles as the ambiguity threshold here: fewer than 5 candidates
							// and a capitalised first letter.
							if (entities.size() < L && isUpper(m.getMention())) {
								unambiguousMentions.add(m);
							}
						}
					}
				}
			}
		} else { // we can load and parse this whole sentence into memory and then process all at once
			Set<Integer> npTokens = new HashSet<Integer>();

			String[] tokenArr = new String[tokens.size()];
			for (int i = 0; i < tokens.size(); i++) {
				tokenArr[i] = tokens.getToken(i).getOriginal();
				if (tokenArr[i].equalsIgnoreCase("("))
					tokenArr[i] = "-LRB-";
				else if (tokenArr[i].equalsIgnoreCase(")"))
					tokenArr[i] = "-RRB-";
			}

			List<CoreLabel> rawWords = SentenceUtils.toCoreLabelList(tokenArr);
			Tree parse = lp.apply(rawWords);

			// map from left token to right token with dependency edge in
			// between
			parsedTree = StanfordParserWrapper.getParsedGraph(parse, tokens);

			// a boolean matrix
			parsedGraph = getGraph(parsedTree, tokens);
			
			for (Node node : nodes) {
				String nodeName = node.getNameNode();
				List<int[]> indexes = node.getIndexes();
				boolean inSentence = false;

				for (int[] index : indexes) {
					// index[0] is a document character offset and index[1] a length, and spans
					// starting outside this sentence are skipped.
					if (index[0] < beginOffset || index[0] >= beginOffset + sentence.length())
						continue;
					inSentence = true;
					
					for (int i = 0; i < tokens.size(); i++) {
						int tokenOffset = tokens.getToken(i).getBeginIndex() + beginOffset;
						// A token belongs to the span when its start, shifted by beginOffset, lies
						// in [index[0], index[0] + index[1]). With beginOffset 90, span {100, 8}
						// and a token starting at 12, offset 102 matches.
						if (tokenOffset >= index[0] && tokenOffset < index[0] + index[1]) { // found the index
							npTokens.add(i);
							Set<Mention> mentions = new HashSet<Mention>();
							Mention mention = new Mention();
							mention.setMention(nodeName);
							mention.setCharOffset(index[0]);
							mentions.add(mention);
							// put replaces the token's set, so a token covered by several node
							// spans keeps only the last one.
							token2mentions.put(i, mentions);
						}
					}
				}
				
				Set<String> entities = DataStore.getEntitiesForMention(nodeName);
				if (inSentence && entities != null && entities.size() < L && isUpper(nodeName)) {
					Mention mention = new Mention();
					mention.setMention(nodeName);
					unambiguousMentions.add(mention);
				}
			}
			
			// Order follows the HashSet, not necessarily token order.
			tokenIds = new ArrayList<Integer>(npTokens);
		}
		
		// Must run after parsedTree is set. For long sentences parsedTree stays null and every
		// token gets no linguistic features.
		localContexts = extractLocalContext(sentence, tokens);

		// extract list of entities for each token which should be in token2entities
		for (int i = 0; i < tokens.size(); i++) {
			Set<Mention> mentions = token2mentions.get(i);

			// if there is not any possible mention
			if (mentions == null) {
				// Tokens with no mention keep their earlier set, unless their style is special, in
				// which case they may be NME or NM.
				if (specialStyle[i]) {
					Set<Entity> results = new HashSet<Entity>();
					results.add(nme);
					results.add(nm);
					token2entities.put(i, results);
				}
			} else {
				// construct set of all related tokens
				TIntHashSet contextTokens = new TIntHashSet();
				// Reads the candidates from the first pass before they are replaced below. In the
				// long-sentence branch these include the looked-up entities.
				for (Entity entity : token2entities.get(i)) {
					for (int tokenId : DataStore.getTokens(entity.getId())) {
						contextTokens.add(tokenId);
					}
				}
				// cache the result for later use
				token2contextTokens.put(i, contextTokens);
				
				Set<Entity> results = new HashSet<Entity>();
				for (Mention m : mentions) {
					// how many countries in this sentence?
					if (BNEDStore.isCountry(m.getMention()))
						numCountries += 1;
					
					// case 1: try Yago-aida mapping
					Set<String> entities = DataStore.getTopKNamedEntitiesForMention(m.getMention());
					if (entities != null) {
						for (String entity : entities) {
							if (FeatureFunction.isYagoAidaMapping(m.getMention(), entity)) {
								results.add(new Entity(entity, DataStore.getIdforEntity(entity)));
							}
						}
					}	
					
					// results is shared by all mentions of this token, so once any mention has
					// added a candidate, later mentions with a non-null top-K set also skip case
					// 2.
					if (entities != null && results.size() != 0)
						continue;
					
					// case 2: fall back to the entities of FeatureFunction
					Set<String> set = FeatureFunction.getEntities(m.getMention());
					if (set != null) {
						for (String entity : set) {
							int entityId = DataStore.getIdforEntity(entity);
							results.add(new Entity(entity, entityId));
						}
					}
				}
				
				// NME is the fallback when no mention yields a candidate.
				if (results.size() == 0)
					results.add(nme);
				
				token2entities.put(i, results);
			}
		}	
	}
	
	private List<MentionLocalContext> extractLocalContext(String sentence, Tokens tokens) {
		// Filled only from the parse, so it stays all false for long sentences.
		subjOfVerb = new boolean[tokens.size()];
		TIntIntHashMap tokenId2offset = new TIntIntHashMap();
		TIntObjectHashMap<String> tokenId2Lema = new TIntObjectHashMap<String>();
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.getToken(i);
			tokenId2offset.put(i, token.getBeginIndex());
			tokenId2Lema.put(i, token.getLemma());
		}
		
		TIntObjectHashMap<TLongHashSet> mentionLingFeatures = new TIntObjectHashMap<TLongHashSet>();
		TIntObjectHashMap<TIntHashSet> edges = new TIntObjectHashMap<TIntHashSet>();
		// Keys are directed (left token, right token) pairs, and edges lists the right tokens of
		// each left token.
		if (parsedTree != null) {
			// first compute neighbors
			for (Pair<Integer, Integer> pair : parsedTree.keySet()) {
				TIntHashSet set = edges.get(pair.first);
				if (set == null) {
					set = new TIntHashSet();
					edges.put(pair.first, set);
				}
				set.add(pair.second);
			}
		
			for (Pair<Integer, Integer> pair : parsedTree.keySet()) {
				String relation = parsedTree.get(pair);
				int relationId = DataStore.getIdForRelation(relation);
				// Id 0 is treated as unknown, and such edges yield no feature.
				if (relationId == 0)
					continue;
				
				int tokenLeft = DataStore.getIdForToken(tokenId2Lema.get(pair.first));
				// not find word relation
				if (tokenLeft == 0) {
					continue;
				}
				int tokenRight = DataStore.getIdForToken(tokenId2Lema.get(pair.second));
				if (tokenRight == 0) {
					continue;
				}
				
				// An nsubj edge whose left token is a verb marks the right token as that verb's
				// subject.
				if (relation.startsWith("nsubj") && tokens.getToken(pair.first).getPOS().startsWith("VB")) {
					subjOfVerb[pair.second] = true;
				}
				
				int tokenId = pair.first;
				int tokenEnd = pair.second;
				int id = tokenRight, rId = tokenLeft;
				// The last argument marks direction. The left token stores the feature naming the
				// right lemma with 0, and the right token the one naming the left lemma with 1.
				long feature = DataStore.encodeLingFeature(relationId, id, 0);
				long rFeature = DataStore.encodeLingFeature(relationId, rId, 1);
				
				String pos = tokens.getToken(pair.second).getPOS();
				boolean goodFeature = true;
				// if the right token is neither noun nor verb, try to extend through its first other neighbour
				if (!pos.startsWith("NN") && !pos.startsWith("V")) {
					goodFeature = false;
					if (edges.containsKey(pair.second)) {
						int[] neighbours = edges.get(pair.second).toArray();
						// Neighbours are tried in ascending order, and only the first one other
						// than the left token is used. If that one is not a noun or verb, the
						// feature is dropped.
						Arrays.sort(neighbours);
						
						for (int val : neighbours) {
							if (val != tokenId) { // avoid relation with itself 
								Pair<Integer, Integer> p = new Pair<Integer, Integer>(pair.second, val);
								pos = tokens.getToken(val).getPOS();
								if (!pos.startsWith("NN") && !pos.startsWith("V"))
									break;
								relationId = DataStore.getIdForRelation(parsedTree.get(p));
								id = DataStore.getIdForToken(tokenId2Lema.get(val));
								rId = tokenRight;
								if (relationId != 0 && id != 0) {
									// we need to combine
									goodFeature = true;
									// Two hops are chained as f1 * HASH_CONSTANT + f2 in long
									// arithmetic, which wraps silently on overflow, so the result
									// only serves as a hash key.
									feature = feature *  HASH_CONSTANT + DataStore.encodeLingFeature(relationId, id, 0);
									rFeature = rFeature * HASH_CONSTANT + DataStore.encodeLingFeature(relationId, rId, 1);
									
									// The reverse feature then goes to the far token, not the
									// middle one.
									tokenEnd = val;
								}
								break;
							}
						}
					}
				}
				
				if (!goodFeature)
					continue;
				
				TLongHashSet set = mentionLingFeatures.get(tokenId);
				if (set == null) {
					set = new TLongHashSet();
					mentionLingFeatures.put(tokenId, set);
				}
				set.add(feature);
				
				TLongHashSet endSet = mentionLingFeatures.get(tokenEnd);
				if (endSet == null) {
					endSet = new TLongHashSet();
					mentionLingFeatures.put(tokenEnd, endSet);
				}
				endSet.add(rFeature);
			}
		}
			
		// build the local context of each token from its sorted linguistic features
		List<MentionLocalContext> res = new ArrayList<MentionLocalContext>();
		for (int i = 0; i < tokens.size(); i++) {
			TLongHashSet set = mentionLingFeatures.get(i);
			LingFeature[] lingFeatures = null;
			if (set != null) {
				lingFeatures = new LingFeature[set.size()];
				int count = 0;
				long[] sortedFeatures = new long[set.size()];
				for (long val : set.toArray()) {
					sortedFeatures[count++] = val;
				}
				// Sorting fixes each token's feature order independently of hash set order, and
				// each feature has count 1.
				Arrays.sort(sortedFeatures);
				for (int j = 0; j < sortedFeatures.length; j++)
					lingFeatures[j] = new LingFeature(sortedFeatures[j], 1);
			}
			
			MentionLocalContext mlc = new MentionLocalContextImpl();
			mlc.setLinguisticFeatures(lingFeatures);
			// All contexts share the same tokenFeatures array.
			mlc.setFeatureTokenIds(tokenFeatures);
			res.add(mlc);
		}
		return res;
	}

	/**
	 * @return the token2entities
	 */
	public TIntObjectHashMap<Set<Entity>> getAllTokenEntitiesMap() {
		return token2entities;
	}
	
	public Set<Entity> getEntityCandidates(int token) {
		return token2entities.get(token);
	}
	
	public TIntObjectHashMap<Set<Mention>> getTokenMentions() {
		return token2mentions;
	}
	
	/**
	 * @param tokenId
	 * @return null if there is no possible mention
	 */
	public Set<Mention> getPossibleMentions(int tokenId) {
		return token2mentions.get(tokenId);
	}
	
	/**
	 * @return the startSentenceOffset
	 */
	public int getSentenceOffset() {
		return startSentenceOffset;
	}

	/**
	 * @param startSentenceOffset the startSentenceOffset to set
	 */
	public void setSentenceOffset(int startSentenceOffset) {
		this.startSentenceOffset = startSentenceOffset;
	}
	
	/**
	 * True for any token without a-z letters, so digits and symbols also pass; in init those are
	 * checked first.
	 */
	public static boolean isAllUpper(String token) {
		for (int i = 0; i < token.length(); i++) {
			char ch = token.charAt(i);
			if ('a' <= ch && ch <= 'z')
				return false;
		}
		return true;
	}
	
	/**
	 * The first character must be a digit, and later ones digits, '.' or ','. "1,000.5" passes and
	 * ".5" does not.
	 */
	public static boolean isNumber(String token) {
		for (int i = 0; i < token.length(); i++) {
			char ch = token.charAt(i);
			if ((ch < '0' || ch > '9') && i == 0)
				return false;
			if (i > 0 && (ch < '0' || ch > '9') && ch != '.' && ch != ',')
				return false;
			
		}
		return true;
	}
	
	public static boolean isUpper(String token) {
		// Only ASCII A-Z counts, and the token must not be empty since charAt(0) is read.
		char ch = token.charAt(0);
		if ('A' <= ch && ch <= 'Z')
			return true;
		return false;
	}
	
	public static boolean isLower(String token) {
		// Only ASCII a-z counts, and the token must not be empty.
		char ch = token.charAt(0);
		if ('a' <= ch && ch <= 'z')
			return true;
		return false;
	}
	
	public static boolean isSpecialCharacter(String token) {
		// Any first character outside A-Z and a-z counts, including digits and non-ASCII letters;
		// the token must not be empty.
		char ch = token.charAt(0);
		if ('a' <= ch && ch <= 'z')
			return false;
		if ('A' <= ch && ch <= 'Z')
			return false;
		return true;
	}

	/**
	 * @return the tokens
	 */
	public Tokens getTokens() {
		return tokens;
	}

	public Set<Mention> getUnambiguousMentions() {
		return unambiguousMentions;
	}
	
	public void setAllUnambiguousMention(Set<Mention> mentions) {
		setAllUnambiguousMentions(mentions);
	}

	/**
	 * @return the tokenIds
	 */
	public List<Integer> getTokenIds() {
		return tokenIds;
	}
	
	private boolean[][] getGraph(Map<Pair<Integer, Integer>, String> parsedTree, Tokens tokens) {
		// An n×n matrix over token indices, where edge[left][right] is set only in that direction.
		boolean[][] edge = new boolean[tokens.size()][tokens.size()];
		for (Pair<Integer, Integer> p : parsedTree.keySet()) {
			edge[p.first][p.second] = true;
		}
		
		return edge;
	}

	/**
	 * @return the parsedTree
	 */
	public Map<Pair<Integer, Integer>, String> getParsedTree() {
		// Null for sentences longer than limitNumTokens tokens, which are never parsed.
		return parsedTree;
	}
	
	/**
	 * @return the parsedGraph
	 */
	public boolean[][] getParsedGraph() {
		// Null for sentences longer than limitNumTokens tokens.
		return parsedGraph;
	}

	/**
	 * @return the mostPriorDomain
	 */
	public String getMostPriorDomain() {
		return mostPriorDomain;
	}

	/**
	 * @param mostPriorDomain the mostPriorDomain to set
	 */
	public void setMostPriorDomain(String mostPriorDomain) {
		this.mostPriorDomain = mostPriorDomain;
	}

	public MentionLocalContext getLocalContext(int tokenId) {
		// One context exists per token, so tokenId must be below the token count.
		return localContexts.get(tokenId);
	}

	public TIntHashSet getAllTokenContext(int tokenId) {
		// Null for tokens without any mention.
		return token2contextTokens.get(tokenId);
	}

	/**
	 * @return the style
	 */
	public int getStyle() {
		return style;
	}
	
	public boolean isSpecialStyle(int tokenId) {
		return specialStyle[tokenId];
	}

	public String getSentence() {
		return sentence;
	}
	
	public void test() {
		TIntObjectHashMap<Set<Entity>> token2entities = getAllTokenEntitiesMap();
		for (int token : token2entities.keys()) {
			System.out.println(token + "(" + getTokens().getToken(token).getOriginal() + ")");
			for (Entity entity : getEntityCandidates(token)) {
				if (token2mentions.get(token) == null)
					continue;
				// Takes an arbitrary mention, since the set has no order.
				Mention mention = token2mentions.get(token).toArray(new Mention[0])[0];
				System.out.println("\t" + entity.getName() + "(" + DataStore.getNETypeForEntity(entity.getId()) + ")" + " prior: " + FeatureFunction.getMentionEntityPrior(mention, entity) 
						+ " local sim: " + FeatureFunction.getMentionEntityContextSimilarity(mention, entity, localContexts.get(token))  
						+ " ling sim: " + FeatureFunction.getMentionEntityLinguisticFeatureSimilarity(mention, entity, localContexts.get(token)));
			}
			System.out.println("===============================");
		}
	}

	public Set<Mention> getAllUnambiguousMentions() {
		return allUnambiguousMentions;
	}

	public void setAllUnambiguousMentions(Set<Mention> allUnambiguousMentions) {
		this.allUnambiguousMentions = allUnambiguousMentions;
	}

	public TokenFeature[] getTokenFeatures() {
		return tokenFeatures;
	}

	public void setTokenFeatures(TokenFeature[] tokenFeatures) {
		this.tokenFeatures = tokenFeatures;
	}
	
	public boolean isSubjectOfVerb(int i) {
		return subjOfVerb[i];
	}

	/**
	 * @return the startToken
	 */
	public int getStartToken() {
		return startToken;
	}

	/**
	 * @param startToken the startToken to set
	 */
	public void setStartToken(int startToken) {
		this.startToken = startToken;
	}
	
	/**
	 * @return the numCountries
	 */
	public int getNumCountries() {
		return numCountries;
	}

	/**
	 * @param numCountries the numCountries to set
	 */
	public void setNumCountries(int numCountries) {
		this.numCountries = numCountries;
	}

}
