/*
 * Builds the context of one document when constructed: it tokenizes the text, takes the most
 * frequent tokens as concepts and tokens of interest, and asks JALLELIXDocument for
 * knowledge-graph nodes over those concepts. Tokens at different occurrences of the same node are
 * joined in crossEdges. The text is then cut into sentences, each turned into a SentenceContext,
 * and the candidate entities of every sentence's unambiguous mentions are mapped to domains whose
 * normalized counts form relatedDomains. One lexicalized parser is loaded lazily and shared
 * through a static field by all instances; the getters expose the results.
 */
package jallelix;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.parser.lexparser.LexicalizedParser;
import edu.stanford.nlp.process.DocumentPreprocessor;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.bravezo.WikiWordnetMapper;
import tk.datastructure.Mention;
import tk.datastructure.Node;
import tk.calnovan.DataStore;

public class ContextExtraction {

	/**
	 * Maps domain to its share of all domain hits; only domains backed by more than two distinct
	 * entities appear.
	 */
	private TObjectDoubleHashMap<String> relatedDomains;

	private String text;

	private List<SentenceContext> scs;

	/**
	 * Keyed by token index in the whole document; each value is the set of token indices linked to
	 * it, and links are stored in both directions.
	 */
	private TIntObjectHashMap<TIntHashSet> crossEdges;

	private static LexicalizedParser lp;
	private Set<String> conceptsOfInterest; //keep interesting concepts in the document
	private Set<String> tokensOfInterest;
	private List<String> NERTypes;

	public static LexicalizedParser getLexicalizedParser() {
		if (lp == null) {
			lp = LexicalizedParser.loadModel("edu/stanford/nlp/models/lexparser/englishPCFG.ser.gz");
		}
		return lp;
	}

	private int numCountries = 0;

	//not used
	private int locs = 0;

	public ContextExtraction(String text) {
		this.text = text;
		init();
	}

	/**
	 * Get counts of tokens except for stop words
	 *
	 * @param tokens : Token info for a document
	 * @return TObjectIntHashMap: token and its count
	 */
	private TObjectIntHashMap<String> getStatistics(Tokens tokens){
		// Skips stop words, single characters and tokens of up to three characters that do not
		// start with an ASCII capital; e.g. "cat" is dropped but "USA" is counted.
		TObjectIntHashMap<String> counter = new TObjectIntHashMap<String>();
		for(Token token : tokens){
			String tok = token.getOriginal();
			if(!DataStore.isStopWords(tok)){
				if(tok.length() ==1){
					continue;
				}
				if (tok.length() <= 3 && !isUpperCase(tok)) {
					continue;
				}
				if(counter.containsKey(tok)){
					counter.put(tok, counter.get(tok)+1);
				}else{
					counter.put(tok, 1);
				}
			}
		}
		return counter;
	}

	/**
	 * Check if an input string starts with a uppercase character
	 * @param s
	 * @return
	 */
	private boolean isUpperCase(String s)
	{
		char ch = s.charAt(0);

		// Only ASCII A to Z count, so an accented capital is treated as lower case.
		return ch >= 'A' && ch <= 'Z';
	}

	/**
	 * Get candidate token edges from <code>key</code> to <code>val</code>
	 *
	 * @param key
	 * @param val
	 */
	public  void updateCrorssEdges(int key, int val){
		// Edges are directed, so callers add both directions; the set ignores duplicates.
		if(key == val){				//skip self links
			return;
		}
		TIntHashSet vals = crossEdges.get(key);
		if(vals == null){
			vals = new TIntHashSet();
			crossEdges.put(key, vals);
		}
		vals.add(val);
	}


	/**
	 * Select tokens that involve in some entity mentions
	 *
	 * @param allTokens : All tokens
	 * @param index : starting index and length of the entity string
	 * @return List of tokens, represented by incremental indices in the document
	 */
	private List<Integer> findTokens(Tokens allTokens, int[] index){
		List<Integer> res = new ArrayList<Integer>();
		// Keeps tokens whose begin falls in [start, start+length) and stops at the first token
		// beginning past that range, which relies on tokens being ordered by position; e.g. {10,
		// 5} keeps tokens at 10 and 13 and stops at 15.
		for(int i=0; i<allTokens.size(); i++){
			Token token = allTokens.getToken(i);
			if(token.getBeginIndex() >=index[0] && token.getBeginIndex()<index[0]+index[1]){
				res.add(i);
			}else if(token.getBeginIndex()>=index[0]+index[1]){
				return res;
			}
		}
		return res;
	}


	/**
	 * relatedDomain, crossEdges, sc, conceptsOfInterest, numCountries, tokensOfInterest
	 * text -- document, original text
	 * allTokens -- every token
	 */
	private void init(){
		this.crossEdges = new TIntObjectHashMap<TIntHashSet>();					//Edges between two tokens that share an entity.
		this.relatedDomains = new TObjectDoubleHashMap<String>();				//Domain frequency related to the entities in the article, normalized 
		TObjectIntHashMap<String> domains = new TObjectIntHashMap<String>();	//Raw frequency of domains
		Map<String,Set<String>> domainCounter = new HashMap<String,Set<String>>();		//Raw frequency of domains & supporting entities
		boolean isCorefResolution = true;
		Tokens allTokens  = TokenizerManager.parse("tmpFile", this.text, Tokenizer.type.tokens, isCorefResolution);
		this.conceptsOfInterest = new HashSet<String>();
		TObjectIntHashMap<String> statistics = this.getStatistics(allTokens);
		// With 100 distinct counted tokens the loop below takes indices 0 to 2, the three most
		// frequent.
		double rate = 0.03;						//Take the top rate words as important
		String tokStrs[] = new String[statistics.size()];
		int count = 0;
		for(String str : statistics.keySet()){
			tokStrs[count++] = str;
		}
		for(int i=0; i<tokStrs.length; i++){				//Sort tokens by frequency, descending
			for(int j=i+1; j<tokStrs.length;j++){
				if(statistics.get(tokStrs[i])<statistics.get(tokStrs[j])){
					String tmp = tokStrs[i];
					tokStrs[i] = tokStrs[j];
					tokStrs[j] = tmp;
				}
			}
		}
		for(int i=0; i<tokStrs.length*rate;i++){
			this.conceptsOfInterest.add(tokStrs[i]);
		}
		// Small documents give too few, e.g. 30 tokens give 0.9 and so one concept; then every
		// counted token becomes a concept.
		if(this.conceptsOfInterest.size()<2){
			for(int i=0; i<tokStrs.length;i++){
				conceptsOfInterest.add(tokStrs[i]);
			}
		}

		for(String concept : conceptsOfInterest){				//Print concepts to be considered 
			System.out.println("interesting concept: "+concept);
		}
		this.tokensOfInterest = new HashSet<String>();

		// Tokens of interest use the top 20 percent, lower-cased, with the same fall-back to all
		// tokens below two.
		for(int i=0; i<tokStrs.length*0.2; i++){
			this.tokensOfInterest.add(tokStrs[i].toLowerCase());
		}

		if(this.tokensOfInterest.size()<2){
			for(int i=0; i<tokStrs.length; i++){
				this.tokensOfInterest.add(tokStrs[i].toLowerCase());
			}
		}
		int[] tokIds = new int[this.tokensOfInterest.size()];		//Ids of important tokens
		int pos = 0;

		for(String token : this.tokensOfInterest){
			tokIds[pos++] = DataStore.getIdForToken(token);
		}
			
		// toks is filled in ascending id order and passed to every SentenceContext; an entry whose
		// check fails stays null.
		Arrays.sort(tokIds);
		TokenFeature[] toks = new TokenFeature[this.tokensOfInterest.size()];
		for(int i=0; i<tokIds.length; i++){
			int tokId = tokIds[i];
			if(this.tokensOfInterest.contains(tokStrs[i].toLowerCase())){
				if(tokId !=0){
					toks[i] = new TokenFeature(tokId, 1);
				}else{	
					toks[i] = new TokenFeature(0, 1);
				}
			}
		}
		JALLELIXDocument document = new JALLELIXDocument(text);
		this.NERTypes = document.getNERTypes();
		List<Node> nodes = document.getKnowledgeGraph(this.conceptsOfInterest, Integer.MAX_VALUE);

		// For each pair of distinct occurrences of a node, every token in one is linked both ways
		// to every token in the other; tokens within one occurrence are not linked to each other.
		for(Node node : nodes){
			List<int[]> indexes = node.getIndexes();
			for(int i=0; i<indexes.size(); i++){
				List<Integer> tokenLs = findTokens(allTokens, indexes.get(i));
				for(int j=i+1; j<indexes.size();j++){
					List<Integer> tokenRs = findTokens(allTokens, indexes.get(j));

					for(int left : tokenLs){
						for(int right : tokenRs){
							updateCrorssEdges(left, right);
							updateCrorssEdges(right, left);


						}
					}
				}
			}
			System.out.print("node: "+node.getNameNode());
			for(int[] index : node.getIndexes()){
				System.out.print("\t"+index[0]+" "+index[1]);
			}
			System.out.println();
		}

		Set<Mention> unambiguousMentions = new HashSet<Mention>();
		Reader reader = new StringReader(this.text);
		DocumentPreprocessor dp = new DocumentPreprocessor(reader);
		Iterator<List<HasWord>> it = dp.iterator();
		this.scs = new ArrayList<SentenceContext>();
		List<Integer> starts = new ArrayList<Integer>();
		List<Integer> startOffsets = new ArrayList<Integer>();

		List<String> sentences = new ArrayList<String>();
		// tokenId counts tokens across parser sentences, which relies on the parser and the
		// tokenizer splitting the text into the same number of tokens.
		int tokenId = 0;
		starts.add(tokenId);
		while(it.hasNext()){
			List<HasWord> senList = it.next();
			int beginToken = tokenId;
			for(int i=tokenId; i<tokenId+senList.size()-1;i++){
				String textInBetween = this.text.substring(allTokens.getToken(i).getEndIndex(), allTokens.getToken(i+1).getBeginIndex());
				// A parser sentence is cut again where the gap between two tokens holds a newline
				// and the next token starts with an ASCII capital; e.g. "Results\nThe team won."
				// becomes "Results" and "The team won.".
				if(textInBetween.indexOf("\n")!=-1){
					char firstChar = allTokens.getToken(i+1).getOriginal().charAt(0);
					if('A'<=firstChar && firstChar<='Z'){
						String senText = this.text.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(i).getEndIndex());
						sentences.add(senText);
						startOffsets.add(allTokens.getToken(beginToken).getBeginIndex());
						beginToken = i+1;
						starts.add(beginToken);
					}
				}
			}
			String senText = this.text.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(tokenId+senList.size()-1).getEndIndex());
			sentences.add(senText);
			startOffsets.add(allTokens.getToken(beginToken).getBeginIndex());
			tokenId+=senList.size();
			// starts holds each sentence's first token index plus a final total, so it has one
			// more entry than sentences.
			starts.add(tokenId);
		}

		for(int i =0; i<sentences.size(); i++){
			String sentence = sentences.get(i);
			SentenceContext sc = new SentenceContext(sentence, starts.get(i), startOffsets.get(i), ContextExtraction.getLexicalizedParser(), toks, nodes);//process sentences individually
			this.numCountries+=sc.getNumCountries();
			sc.setSentenceOffset(allTokens.getToken(starts.get(i)).getBeginIndex());
			// Only this sentence's mentions, so each is counted once.
			unambiguousMentions = sc.getUnambiguousMentions();

			for(Mention mention : unambiguousMentions){
				Set<String> candidates = DataStore.getEntitiesForMention(mention.getMention());
				for(String entity : candidates){
					int entityId = DataStore.getIdforEntity(entity);
					Set<String> relDomains = new HashSet<String>();
					int[] wikiCategories = DataStore.getCategoryIdsForEntity(entityId);
					if(wikiCategories != null){
						for(int wikiCategoryId : wikiCategories){
							String wikiCategory = DataStore.getCategoryFromId(wikiCategoryId);
							for(String superDomain : DataStore.getDomains()){
								String[] specific_domain = superDomain.split("_");
								// Every domain name must contain '_'; a domain matches when the
								// entity name contains the part after the first '_', ignoring
								// case, or the category falls under the domain in WordNet.
								if(entity.toLowerCase().indexOf(specific_domain[1].toLowerCase())!=-1 
										|| WikiWordnetMapper.wikiCategoryIsSubOfDomain(wikiCategory, superDomain)){
									relDomains.add(superDomain);
									Set<String> supportEntities = domainCounter.get(superDomain);
									if(supportEntities == null){
										supportEntities = new HashSet<String>();
										domainCounter.put(superDomain, supportEntities);
									}
									supportEntities.add(entity);
								}
							}
						}
					}
					// relDomains is a set, so a domain counts once per candidate entity even when
					// several categories match it.
					for(String domain : relDomains){
						if(domain == null)
							continue;
						if(domains.containsKey(domain)){
							domains.put(domain, domains.get(domain)+1);
						}else{
							domains.put(domain, 1);
						}
					}
				}
			}
			this.scs.add(sc);
		}
		int sum = 0;
		for(String domain : domains.keySet()){
			sum+=domains.get(domain);
		}
		for(String domain : domains.keySet()){
			// Shares divide by hits of all domains, filtered ones included, so kept values may sum
			// to less than 1; e.g. hits A:6, B:2 give A 0.75 if it has three supporting entities,
			// and B is dropped with only two.
			if(domainCounter.get(domain).size() > 2){
				this.relatedDomains.put(domain, (double)domains.get(domain)/(double)sum);
			}
		}
		for(String s : sentences){
			System.out.println(s);
		}
		for(SentenceContext sc : this.scs){
			System.out.println(sc.getMostPriorDomain());
		}
	}


	public String getText() {
		return this.text;
	}

	public TObjectDoubleHashMap<String> getRelatedDomains() {
		return this.relatedDomains;
	}

	public List<SentenceContext> getSentenceContexts() {
		return this.scs;
	}

	public TIntObjectHashMap<TIntHashSet> getCrossEdges() {
		return crossEdges;
	}

	public void setCrossEdges(TIntObjectHashMap<TIntHashSet> crossEdges) {
		this.crossEdges = crossEdges;
	}

	public List<String> getNERTypes() {
		return NERTypes;
	}

	public void setNERTypes(List<String> nERTypes) {
		this.NERTypes = nERTypes;
	}

	public int getNumCountries() {
		return this.numCountries;
	}

	public void setNumCountries(int numCountries) {
		this.numCountries = numCountries;
	}

	public int getNumLocs() {
		return this.locs;
	}


}
