/*
 * Scores and runs inference on a tree-shaped conditional random field whose nodes are a sentence's
 * tokens and whose states are "ner::ned" strings pairing an NER type with an entity. A parsed
 * tree, or a fallback chain over the tokens, must be loaded first; it fixes each node's father,
 * the root, the leaves and the isolated nodes. initFeature then extracts node and child-father
 * features and caches their values, so later calls only rescale them by the current parameters in
 * GraphUtils.feature2parameter. buildAlphaBeta passes sum-product messages inward from the leaves,
 * and computeZ, marginalInference, objectiveFunction and computeGradient all read those messages,
 * so they must run after it. The objective is the log-likelihood of targetDomains, and the
 * gradient is empirical minus expected feature counts.
 */
package jallelix;

import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongDoubleHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import javatools.datatypes.Pair;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import tk.bravezo.WikiWordnetMapper;
import tk.datastructure.Entity;
import tk.datastructure.Mention;
import tk.calnovan.DataStore;

public class DependencyCRFGraph extends CRFGraph{

	/**
	 * Edge scores indexed [child][child state][father state]; the inner rows stay null for the
	 * root and for alone nodes, which have no father edge.
	 */
	private double [][][] transitionWeights;
	/**
	 * Per-node state scores, each a parameter-weighted sum of that state's node features.
	 */
	private double [][] nodeWeights;
	/**
	 * Undirected adjacency built from parsedGraph; a node with no edge has no entry, so lookups
	 * can return null.
	 */
	private TIntObjectHashMap<TIntLinkedList> node2neighbours = new TIntObjectHashMap<>();
	/**
	 * message[a][b] is the vector a sends to b, indexed by a's own states; it already folds in a's
	 * node score and everything a received from its other neighbours.
	 */
	double [][][] message;
	
	/**
	 * For each feature name, its value at each encode(i, j, t) key where it fired; kept so reInit
	 * and computeGradient need not extract features again.
	 */
	private Map<String, TLongDoubleHashMap> featureValues = new HashMap<>();
	/**
	 * Relation label for each (father, child) token pair, read when building edge feature names.
	 */
	private Map<Pair<Integer, Integer>, String> parsedTree;
	/**
	 * parsedGraph[a][b] true makes a a father of b; initTreeStructure and the message orientation
	 * tests both read it this way.
	 */
	private boolean [][] parsedGraph;
	/**
	 * Stays -1 until initTreeStructure picks a root.
	 */
	private int root = -1;
	private TIntHashSet leaves;
	
	/**
	 * Parent of each non-root node; when a node has several parents only the highest index is
	 * kept.
	 */
	private TIntIntHashMap node2father = new TIntIntHashMap();
	private TIntObjectHashMap<List<Integer>> node2children = new TIntObjectHashMap<>();
	
	/**
	 * Parentless nodes other than the chosen root; they get no edge scores and are skipped by
	 * objectiveFunction and computeGradient.
	 */
	private TIntHashSet aloneNodes = new TIntHashSet();
	
	/**
	 * Features fired at each encode key. It is null until the first initFeature call, so the null
	 * test there chooses between full extraction and reInit.
	 */
	private TLongObjectHashMap<Set<String>> featureIndex = null;
	
	
	/**
	 * Tree structure is not set here; one of the setParsedTree methods must run before
	 * initFeature.
	 */
	public DependencyCRFGraph(List<CRFNode> nodes, SentenceContext sc, TIntObjectHashMap<Set<Mention>> position2PossibleMentions, ContextExtraction ce) {
		super(nodes, sc, position2PossibleMentions, ce);
	}
	
	
	/**
	 * Takes the caller's tree maps as they are and derives fathers, root, leaves and neighbours
	 * from them.
	 */
	public void setParsedTree(Map<Pair<Integer, Integer>, String> parsedTree, boolean [][] parsedGraph){
		this.parsedTree = parsedTree;
		this.parsedGraph = parsedGraph;
		initTreeStructure();
	}
	
	/**
	 * Builds a chain instead of a parse: each token i gets an edge to i+1 labelled "left" and one
	 * to i-1 labelled "right", both marked in parsedGraph. With two or more tokens every node then
	 * has a parent, so none is parentless and the root falls back to node 0; for tokens a, b, c
	 * the fathers are b for a, c for b and b for c.
	 */
	public void setParsedTree(SentenceContext sc){
	    
		Tokens tokens = sc.getTokens();
		parsedTree = new HashMap<>();
		parsedGraph = new boolean[tokens.size()][tokens.size()];
		for(int i = 0 ; i < tokens.size(); i++){
		    if(i+1 < tokens.size()){
		        parsedTree.put(new Pair(i,i+1), "left");
		        parsedGraph[i][i+1] = true;
		    }
		    if(i > 0){
		        parsedTree.put(new Pair(i,i - 1), "right");
		        parsedGraph[i][i - 1] = true;
		    }
        }
		initTreeStructure();
	}
	
	public boolean [][] getParsedGraph(){
		return parsedGraph;
	}
	
	public double [][][] getTransitionWeights(){
		return this.transitionWeights;
	}
	
	public double [][] getNodeWeights(){
		return this.nodeWeights;
	}
	/**
	 * Packs node, state and father state into one long key, with t = -1 for node features. For
	 * example encode(2, 1, -1) = 20000000 + 3000 - 1 = 20002999, while encode(2, 1, 0) = 20003000.
	 */
	private long encode(int i, int j, int t){
		return (long)i * 10000000 + j * 3000 + t;
	}
	
	/**
	 * Records one feature occurrence and returns its score, the value times the feature's current
	 * parameter. In training mode an unseen feature is first registered with parameter 0, so its
	 * first score is 0. NER features whose trailing type matches the gold NER type also bump
	 * GraphUtils.feature2NEcounter under the feature name minus that type. featureIndex must
	 * already exist, which initFeature ensures, and a repeat call with the same feature and key
	 * overwrites the stored value.
	 */
	private double processFeature(String feature, double value, int i, int j, int t){
	    // NER Features NERFeature$name$type
	    //i,j token i possible state j.
	    //i,j,t , t is the father's state.
	    
	    if(isTraining){

	        if(GraphUtils.feature2parameter == null)
	            GraphUtils.feature2parameter = new TObjectDoubleHashMap<String>();
	        if(!GraphUtils.feature2parameter.containsKey(feature)){
                //feature -- NERFeature$name$type
	            GraphUtils.feature2parameter.put(feature, 0);
            }
            if(feature.startsWith("NERFeature")){
	            if(!feature.equalsIgnoreCase("NERFeature$LingFeature")){
                    //label $ ner
                    String targetNER = targetDomains.get(i).split("::")[0];
                    // These edge features end in the father's NER type, so they are compared with
                    // the father's gold type instead of the node's own.
                    if(feature.indexOf("BGazetteer") != -1 || feature.indexOf("BPosTag") != -1 || feature.indexOf("INBPosTag") != -1){
                        // According to the father's NER type.
                        targetNER = targetDomains.get(node2father.get(i)).split("::")[0];
                    }
                    String prefix = null;
                    String ner = null;
                    // Splits at the last '$', so prefix is everything before the NER type and ner is
                    // the suffix. For example, "NERFeature$UPPER$NotO" gives prefix "NERFeature$UPPER"
                    // and ner "NotO".
                    for(int pos = feature.length() - 1 ; pos >= 0; pos--){
                        if(feature.charAt(pos) == '$'){
                            ner = feature.substring(pos + 1);
                            prefix = feature.substring(0, pos);
                            break;
                        }
                    }
                    // count how often this feature occurs together with the target NER type.
                    if(ner.equalsIgnoreCase(targetNER)){
                        TObjectIntHashMap<String> neCounter = GraphUtils.feature2NEcounter.get(prefix);
                        if(neCounter == null){
                            neCounter = new TObjectIntHashMap<String>();
                            GraphUtils.feature2NEcounter.put(prefix, neCounter);
                        }
                        if(neCounter.containsKey(ner)){
                            neCounter.put(ner, neCounter.get(ner) + 1);
                        }else
                            neCounter.put(ner, 1);
                    }
                }
            }   
        }
		// The value is indexed both ways, feature to key and key to feature, so reInit can rebuild
		// each weight from its key and computeGradient can look up one feature's values.
		long key = encode(i,j,t);
		TLongDoubleHashMap set = featureValues.get(feature);
		if(set == null){
			set = new TLongDoubleHashMap();
			featureValues.put(feature, set);
		}
		set.put(key, value);
		Set<String> features = featureIndex.get(key);
		if(features == null){
			features = new HashSet<>();
			featureIndex.put(key, features);
		}
		features.add(feature);
		
		return value * GraphUtils.feature2parameter.get(feature);
	}
	
	/**
	 * Derives the tree from parsedGraph: a node is parentless when no entry in its column is set
	 * and a leaf when its row is empty. The root is the first parentless non-leaf in the hash
	 * set's iteration order, or node 0 when there is none. Every other parentless node becomes an
	 * alone node.
	 */
	private void initTreeStructure(){
		leaves = new TIntHashSet();
		TIntHashSet parentless = new TIntHashSet();
		for(int i = 0 ; i < nodes.size(); i++){
			node2children.put(i, new ArrayList<Integer>());
			boolean isRoot = true;
			boolean isLeave = true;
			for(int j = 0; j < nodes.size(); j++){
				if(j == i)
					continue;
				if(parsedGraph[j][i]){
					isRoot = false;
					// j rises, so a later parent overwrites an earlier one and node2father keeps the
					// highest-index parent. In the chain built from a SentenceContext, this gives
					// node2father(i) = i+1, and node2father(n-1) = n-2 for the last node.
					node2father.put(i, j);
				}
				if(parsedGraph[i][j]){
					isLeave = false;
					node2children.get(i).add(j);
				}
			}
			if(isRoot){
				parentless.add(i);
			}
			if(isLeave){
				leaves.add(i);
			}
		}
		
		for(int i : parentless.toArray()){
			if(!leaves.contains(i)){
				root = i;
				break;
			}
		}
		if(root == -1)
			root = 0;
		
		for(int i : parentless.toArray()){
			if(i != root)
				aloneNodes.add(i);
		}
		
		if(parsedGraph == null)
			parsedGraph = new boolean[1][1];
		// Each unordered pair is visited once (j > i), so an edge marked in both directions still
		// adds each endpoint only once to the other's list.
		for(int i = 0 ; i < parsedGraph.length ; i++){
			for(int j = i + 1 ; j < parsedGraph.length; j++){
				if(parsedGraph[i][j] || parsedGraph[j][i]){
					TIntLinkedList list = node2neighbours.get(i);
					if(list == null){
						list = new TIntLinkedList();
						node2neighbours.put(i, list);
					}
					list.add(j);
					list = node2neighbours.get(j);
					if(list == null){
						list = new TIntLinkedList();
						node2neighbours.put(j, list);
					}
					list.add(i);
				}
			}
		}
	}
	
	/**
	 * Rebuilds nodeWeights and transitionWeights from the cached featureValues under the current
	 * parameters, without reading tokens or stores again. Node scores of single-state nodes stay
	 * 0, matching initFeature, and edges are rescored only for nodes that have a father.
	 */
	private void reInit(){
		for(int i = 0 ; i < nodes.size(); i++){
			CRFNode node = nodes.get(i);
			String [] domains = node.getDomains();
			for(int j = 0 ; j < domains.length; j++){
				long key = encode(i,j,-1);
				nodeWeights[i][j] = 0;
				if(domains.length > 1 && featureIndex.get(key) != null){
					for(String feature : featureIndex.get(key)){
						double d = featureValues.get(feature).get(key);
						nodeWeights[i][j] += d * GraphUtils.feature2parameter.get(feature);
					}
				}
				if(i != root && !this.aloneNodes.contains(i)){
					CRFNode fatherNode = nodes.get(node2father.get(i));
					String [] nextDomains = fatherNode.getDomains();
					for(int t = 0 ; t < nextDomains.length; t++){
						transitionWeights[i][j][t] = 0;
						key = encode(i,j,t);
						if(featureIndex.get(key) != null){
							for(String feature : featureIndex.get(key)){
								double d = featureValues.get(feature).get(key);
								transitionWeights[i][j][t] += d * GraphUtils.feature2parameter.get(feature);
							}
						}
					}
				}
			}
		}
	}
	
    /**
     * The first call extracts every feature for each node state and each child-father state pair
     * and fills nodeWeights and transitionWeights; later calls only go through reInit. Feature
     * names join a template, the observed evidence and the candidate NER type, so the same
     * evidence gets one parameter per type.
     */
    public void initFeature(){
	    if(featureIndex != null){
			reInit();
			return;
		}
		featureIndex = new TLongObjectHashMap<>();
		transitionWeights = new double[nodes.size()][][];
		nodeWeights = new double[nodes.size()][];
		for(int i = 0 ; i < nodes.size(); i++){
			CRFNode node = nodes.get(i);
			Token token = node.getToken();
			String [] domains = node.getDomains();
			transitionWeights[i] = new double[domains.length][];
			nodeWeights[i] = new double[domains.length];
			for(int j = 0 ; j < domains.length; j++){
			    // Each domain must have the form "ner::ned"; a domain without "::" fails at
			    // parts[1].
			    String [] parts = domains[j].split("::");
			    String ner = parts[0];
			    String ned = parts[1];
				double stateProb = 0;
				// Gazetteer labels come from the whole token and, when the tokenizer splits it
				// into several pieces, from each piece too; a missing label set becomes empty.
				Set<String> labels = BNEDStore.getLabels(token.getOriginal());
				if(labels == null )
					labels = new HashSet<>();
				
				Tokens subTokens = TokenizerManager.parse("tmpFile", token.getOriginal(), Tokenizer.type.tokens, true);
				if(subTokens.size() > 1){
					for(Token subToken : subTokens){
						String original = subToken.getOriginal();
						Set<String> subLabels = BNEDStore.getLabels(original);
						if(subLabels != null){
							labels.addAll(subLabels);
						}
					}
				}
				
				for(String label : labels){
				    // "token is Gazetteer", conjoined with "ner type".
					String feature = "NERFeature$Gazetteer$" + label + "$" + ner;
					stateProb += processFeature(feature, 1, i, j, -1);
				}
								
			   // The capitalisation and dictionary-word tests each fire only an O or a NotO
			   // feature, so their parameters contrast the O state with all entity types together.
			   if(SentenceContext.isUpper(token.getOriginal())){
                    if(!ner.equalsIgnoreCase("O")){
                        String feature = "NERFeature$UPPER$NotO";
                        stateProb += processFeature(feature, 1, i, j, -1);
                    }else{
                        String feature = "NERFeature$UPPER$O";
                        stateProb += processFeature(feature, 1, i, j, -1);
                    }
                }
			   
			    if(DataStore.isEnglishWord(token.getOriginal())){
			        if(!ner.equalsIgnoreCase("O")){
                        String feature = "NERFeature$AEW$NotO";
                        stateProb += processFeature(feature, 1, i, j, -1);
                    }else{
                        String feature = "NERFeature$AEW$O";
                        stateProb += processFeature(feature, 1, i, j, -1);
                    }
			    }
								
				String feature = "NERFeature$PosTag$" + token.getPOS() + "$" + ner;
				String upperInfo = SentenceContext.isUpper(token.getOriginal())? "Upper" : "";
				String nerInfo = ner.equalsIgnoreCase("O")? "O" : "NotO";
				// NNP tokens contribute POS features only for the O state, split by capitalisation
				// and by each gazetteer label; other POS tags fire a POS-with-O/NotO feature for
				// every state.
				if(token.getPOS().equalsIgnoreCase("NNP")){
					if(ner.equalsIgnoreCase("O")){
						if(labels != null && labels.size() > 0){
							for(String label : labels){
								feature = "NERFeature$PosTag$" + token.getPOS() + "$" + upperInfo + "$" + label + "$" + nerInfo;
							    stateProb += processFeature(feature, 1, i, j, -1);
							}
						}
						else{
							feature  = "NERFeature$PosTag$" + token.getPOS() + "$" + upperInfo + "$" + nerInfo;
							stateProb += processFeature(feature, 1, i, j, -1);
						}
					}
				}
				else{
					feature  = "NERFeature$PosTag$" + token.getPOS() + "$" + nerInfo;
					stateProb += processFeature(feature, 1, i, j, -1);
				}
				
				// LingFeature value: for each linguistic feature, the share of its weight for this
				// NER type among all non-O types, summed. For example, weights PERSON 3 and
				// LOCATION 1 give sum 4, so a PERSON state adds 0.75, a LOCATION state 0.25 and an
				// O state 0.
				double d = 0;
				if(sc.getLocalContext(i).getLinguisticFeatures() != null){
					for(LingFeature lf : sc.getLocalContext(i).getLinguisticFeatures()){
						
						int sum = 0;
						for(String nerLabel : GraphUtils.NERDomains){
							if(!nerLabel.equalsIgnoreCase("O"))
								sum += FeatureFunction.getLingFeatureNETypeWeight(lf.getKey(), nerLabel);
						}
						if(sum > 0 &&  !ner.equalsIgnoreCase("O"))
							d += ((double)FeatureFunction.getLingFeatureNETypeWeight(lf.getKey(), ner)) /  sum;
					}
					feature = "NERFeature$LingFeature";
					stateProb += processFeature(feature, d, i, j, -1);
				}
		         
				// Entity features apply only to states naming a real entity at a position that has
				// candidate mentions. The prior is the best prior over all candidates, while the
				// similarity and nationality features use only the first mention the set yields.
				if(!ned.equalsIgnoreCase("--NME--"))
                if(!ned.equalsIgnoreCase("--NM--"))
				if(position2PossibleMentions.get(i) != null)
				{
				    
				    Entity target = new Entity(ned, DataStore.getIdforEntity(ned));
				    Set<Mention> possibleMentions =  position2PossibleMentions.get(i);
					Mention pMention = position2PossibleMentions.get(i).toArray(new Mention[0])[0];
					
					d = 0.0;
					if(possibleMentions != null)
					for(Mention mention : possibleMentions){
						double prior = FeatureFunction.getMentionEntityPrior(mention, target);
						if(d < prior)
							d = prior;
					}
					feature = "NEDFeature$2";
					stateProb += processFeature(feature, d, i, j, -1);
					
					d = FeatureFunction.getMentionEntityContextSimilarity(pMention, target, sc.getLocalContext(i));
					feature = "NEDFeature$3";
					stateProb += processFeature(feature, d, i, j, -1);
					
					d = FeatureFunction.getMentionEntityLinguisticFeatureSimilarity(pMention, target, sc.getLocalContext(i));
					feature = "NEDFeature$4";
					stateProb += processFeature(feature, d, i, j, -1);
					
					if(BNEDStore.isNationality(pMention.getMention().toUpperCase())){
						d = 0.0;
						if(BNEDStore.isCountry(target.getName().toUpperCase())){
							d = 1.0;
						}
						feature = "NEDFeature$N";
						stateProb += processFeature(feature, d, i, j, -1);
					}
					
					// The domain feature is computed only for non-location entities with a known
					// type. Each related domain whose second "_"-separated part appears in the
					// entity name, or that subsumes one of its categories, adds its weight once.
					String NEType =  DataStore.getNETypeForEntity(target.getId());
					if(target.getId() != -1 && NEType != null)//if contains Id
					if(!NEType.equalsIgnoreCase("LOCATION")){//if not a location
					if(relatedDomains.size() > 0)
					{
						d = 0.0;
						Set<String> checkedDomains = new HashSet<>();
						int [] wikiCategories = DataStore.getCategoryIdsForEntity(target.getId());
						if(wikiCategories != null){
							for(int wikiCategoryId : wikiCategories)
							{
								String wikiCategory = DataStore.getCategoryFromId(wikiCategoryId);
								for(String superDomain : relatedDomains.keySet())
								{
									String [] specific_domain = superDomain.split("_");
									if(target.getName().toLowerCase().indexOf(specific_domain[1].toLowerCase()) != -1 ||
										WikiWordnetMapper.wikiCategoryIsSubOfDomain(wikiCategory, superDomain)){
										if(!checkedDomains.contains(superDomain)){
											d += relatedDomains.get(superDomain);
											checkedDomains.add(superDomain);
										}
									}
								}
							}
						}
						feature = "NEDFeature$D";
						stateProb += processFeature(feature, d, i, j, -1);
					}}
				}
				
				
				// A country name right after "in" fires a feature valued +1 for LOCATION states
				// and -1 for all others.
				if(i > 0){
					CRFNode previousNode = nodes.get(i - 1);
					String previousToken = previousNode.getToken().getOriginal();
					if(previousToken.equalsIgnoreCase("in") && (BNEDStore.isCountry(token.getOriginal().toUpperCase())))
					{
						feature = "NERFeature$PreTok$" + previousToken + "$" + ner;
						if(ner.equalsIgnoreCase("LOCATION")){
							stateProb += processFeature(feature, 1, i, j, -1);
						}else{
							stateProb += processFeature(feature, -1, i, j, -1);
						}
					}
				}
				
				// weighted sum of the node features for state j of node i.
				nodeWeights[i][j] = stateProb;
				
				// Root and alone nodes have no father, so they get no edge scores and their
				// transitionWeights rows stay null.
				if(i == root || this.aloneNodes.contains(i))
					continue;
				int fatherNodeIndex = node2father.get(i);
				// The cross edge between node and father is registered in both directions at
				// sentence-wide positions, offset by the sentence's start token.
				ce.updateCrorssEdges(i + sc.getStartToken(), fatherNodeIndex + sc.getStartToken());
				ce.updateCrorssEdges(fatherNodeIndex + sc.getStartToken() , i + sc.getStartToken());
				CRFNode fatherNode = nodes.get(node2father.get(i));
				Pair<Integer, Integer> edge = new Pair(node2father.get(i),i);
				String [] nextDomains = fatherNode.getDomains();
				transitionWeights[i][j] = new double[nextDomains.length];
				// For each father state t, the edge features pair father evidence (gazetteer
				// labels, POS) with the child's NER type, and child evidence (labels, POS, the
				// word itself for prepositions) with the father's NER type. Entity relatedness and
				// coherence are added when both states name entities, and every NER edge feature
				// includes the relation label of edge (father, child).
				for(int t = 0 ; t < nextDomains.length; t++){
					String nextDomain = nextDomains[t];
					String [] s = nextDomain.split("::");
					String nextNer = s[0];
					String nextNed = s[1];
					
					double transitionProb = 0.0;
					
					Set<String> nextLabels = BNEDStore.getLabels(fatherNode.getToken().getOriginal());
					if(nextLabels == null)
						nextLabels = new HashSet<>();
					Tokens nextSubTokens = TokenizerManager.parse("tmpFile", fatherNode.getToken().getOriginal(), Tokenizer.type.tokens, true);
					if(nextSubTokens.size() > 1){
						for(Token subToken : nextSubTokens){
							String original = subToken.getOriginal();
							Set<String> subLabels = BNEDStore.getLabels(original);
							if(subLabels != null){
								nextLabels.addAll(subLabels);
							}
						}
					}
					if(nextLabels != null)
					for(String label : nextLabels){
						feature = "NERFeature$Rel$" + parsedTree.get(edge) + "$FGazetteer$" + label + "$" + ner;
						transitionProb += processFeature(feature, 1, i, j, t);
					}
					
					
					feature = "NERFeature$Rel$" + parsedTree.get(edge) + "$FPosTag$" + fatherNode.getToken().getPOS() + "$" + ner;
					transitionProb += processFeature(feature, 1, i, j, t);
					
					if(labels != null)
					for(String label : labels){
						feature = "NERFeature$Rel$" + parsedTree.get(edge) + "$BGazetteer$" + label + "$" + nextNer;
						transitionProb += processFeature(feature, 1, i, j, t);
					}
					
					feature = "NERFeature$Rel$" + parsedTree.get(edge) + "$BPosTag$" + token.getPOS() + "$" + nextNer;
					transitionProb += processFeature(feature, 1, i, j, t);
					
					if(token.getPOS().equalsIgnoreCase("IN")){
						feature = "NERFeature$Rel$" + parsedTree.get(edge) + "$INBPosTag$" + token.getOriginal() + "$" + nextNer;
						transitionProb += processFeature(feature, 1, i, j, t);
					}
					
					if(!ned.equalsIgnoreCase("--NME--") && !ned.equalsIgnoreCase("--NM--")
					        && !nextNed.equalsIgnoreCase("--NME--") && !nextNed.equalsIgnoreCase("--NM--")){
						Entity target = new Entity(ned, DataStore.getIdforEntity(ned));
						Entity entity = new Entity(nextNed, DataStore.getIdforEntity(nextNed));
						
						d = FeatureFunction.getEntityEntityContextRelatedness(target, entity);
						feature = "NEDFeature$5";
						transitionProb += processFeature(feature, d, i, j, t);
					
						d = FeatureFunction.getEntityEntityCategoryCoherence(target, entity);
						feature = "NEDFeature$6";
						transitionProb += processFeature(feature, d, i, j, t);
					}
					
					transitionWeights[i][j][t] = transitionProb;
				}
			}
			
			// a node with a single state carries no node weight
			for(int j = 0 ; j < domains.length; j++){
				if(domains.length == 1)
					nodeWeights[i][j] = 0;
			}
		}
	}
	
	
	/**
	 * Directed key for a sender-receiver pair: encodePairNodes(3, 5) = 3005 differs from
	 * encodePairNodes(5, 3) = 5003.
	 */
	private int encodePairNodes(int left, int right){
		return left * 1000 + right;
	}
	/**
	 * True once node has sent a message to each of its neighbours.
	 */
	private boolean allSent(int node, TIntHashSet alreadySent){
		for(int neighbour : node2neighbours.get(node).toArray()){
			int key = encodePairNodes(node, neighbour);
			if(!alreadySent.contains(key))
				return false;
		}
		return true;
	}

	/**
	 * Sum-product message passing over the tree. Entry s of the message from a to b is
	 * exp(nodeWeights[a][s]) times, for each other neighbour c, the sum over c's states of
	 * message[c][a] times the exponentiated edge score between c and a. Each leaf seeds the
	 * schedule by sending to its first neighbour, and the queue then forwards messages until no
	 * queued node can make progress.
	 */
	@Override
    public void buildAlphaBeta(){		
		message = new double [nodes.size()][nodes.size()][];
		TIntHashSet alreadySent = new TIntHashSet();
		Queue<Integer> waitingList = new LinkedBlockingDeque<>();
		TIntHashSet queued = new TIntHashSet();
		
		//let the leaves send first.
		for(int leave : leaves.toArray()){
			if(node2neighbours.get(leave) == null)
				continue;
			if(node2neighbours.get(leave).size() == 0)
				continue;
			int neighbour = node2neighbours.get(leave).get(0);
			
			// With no children to gather from, a leaf's message carries only its own node
			// potential.
			message[leave][neighbour] = new double[nodes.get(leave).getDomains().length];
			for(int j = 0 ; j < nodes.get(leave).getDomains().length; j++){
				message[leave][neighbour][j] = Math.exp(nodeWeights[leave][j]);
			}
			int key = encodePairNodes(leave, neighbour);
			alreadySent.add(key);
			
			queued.add(leave);
			if(!queued.contains(neighbour))
				if(!allSent(neighbour, alreadySent)){
					waitingList.add(neighbour);
					queued.add(neighbour);
				}
		}
		
		//node sends mess by formulas
		while (!waitingList.isEmpty()){
			// A node with every incoming message can send to all remaining neighbours. With
			// exactly one missing, it can send only to that neighbour. Otherwise it is requeued
			// until allSent holds. The queued set keeps a node from being queued twice from
			// outside.
			int node = waitingList.poll();
			
			// the nodes whose messages are needed to send to node.
			TIntLinkedList wait2recieve = new TIntLinkedList();
			TIntLinkedList neighbours = node2neighbours.get(node);
			
			for(int neighbour : neighbours.toArray())
			{
				int key = encodePairNodes(neighbour, node);
				if(!alreadySent.contains(key)){
					wait2recieve.add(neighbour);
				}
			}
			
			//neighbour messages are all received. send msg to them by formulas.
			if(wait2recieve.size() == 0){
				
				int [] arr =  neighbours.toArray(); 
				for(int i = 0 ; i < arr.length; i++)
				{
					int neighbour = arr[i];
					int key  = encodePairNodes(node, neighbour);
					if(!alreadySent.contains(key)){
						message[node][neighbour] = new double[nodes.get(node).getDomains().length];
						for(int t = 0 ; t < nodes.get(node).getDomains().length; t++){
							double d = 1;
							for(int j = 0 ; j < arr.length; j++){
								if(i == j)
									continue;
								double w = 0;
								for(int u = 0 ; u < nodes.get(arr[j]).getDomains().length; u++){
									// Orientation: when node is the father of arr[j], the edge
									// score is read as transitionWeights[arr[j]][u][t], with child
									// arr[j] in state u and father in state t. Otherwise node is
									// the child and the indices swap to
									// transitionWeights[node][t][u].
									if(parsedGraph[node][arr[j]])
										w += message[arr[j]][node][u] * Math.exp(transitionWeights[arr[j]][u][t]);
									else
										w += message[arr[j]][node][u] * Math.exp(transitionWeights[node][t][u]);
								}
								d *= w ;
							}
							d *= Math.exp(nodeWeights[node][t]);
							message[node][neighbour][t] = d;
						}
						alreadySent.add(key);
						if(!queued.contains(neighbour))
							if(!allSent(neighbour, alreadySent)){
								waitingList.add(neighbour);
								queued.add(neighbour);
							}
					}
				}
			}// one neighbour node is waiting for node to send message to it.
			else if(wait2recieve.size() == 1){
				
				int neighbour = wait2recieve.get(0);
				int [] arr =  neighbours.toArray();
				int key = encodePairNodes(node, neighbour);
				if(!alreadySent.contains(key)){
					message[node][neighbour] = new double[nodes.get(node).getDomains().length];
					for(int t = 0 ; t < nodes.get(node).getDomains().length; t++){
						double d = 1;
						for(int j = 0 ; j < arr.length; j++){
							if(arr[j] == neighbour)
								continue;
							double w = 0;
							for(int u = 0 ; u < nodes.get(arr[j]).getDomains().length; u++){
								if(parsedGraph[node][arr[j]])
									w += message[arr[j]][node][u] * Math.exp(transitionWeights[arr[j]][u][t]);
								else
									w += message[arr[j]][node][u] * Math.exp(transitionWeights[node][t][u]);
							}
							d *= w ;
						}
						d *= Math.exp(nodeWeights[node][t]);
						message[node][neighbour][t] = d;
					}
					alreadySent.add(key);
					if(!queued.contains(neighbour))
						if(!allSent(neighbour, alreadySent)){
							waitingList.add(neighbour);
							queued.add(neighbour);
						}
				}
				
				// The node goes back on the queue until all its outgoing messages are sent; it is
				// not added to queued a second time.
				if(!allSent(node, alreadySent))
				{
					waitingList.add(node);
				}
				
			}else{
				if(!allSent(node, alreadySent))
				{					
					waitingList.add(node);
				}
			}
		}		
		
	}
	
	
	/**
	 * P(y_i = t) is exp(nodeWeights[i][t]) times, for each neighbour, its incoming message summed
	 * through the edge score, divided by Z. The method returns null when Z is NaN, and a node
	 * without neighbours gets only its normalised node potential. Each result map is keyed by
	 * domain string.
	 */
	@Override
    public List<TObjectDoubleHashMap<String>> marginalInference(){
		List<TObjectDoubleHashMap<String>> res = new ArrayList<>();
		double z = computeZ();
		
		if(Double.isNaN(z))
			return null;
		
		for(int i = 0 ; i < nodes.size(); i++){
			CRFNode node = nodes.get(i);
			int [] arr = null;
			if(node2neighbours.get(i) != null)
				arr =  node2neighbours.get(i).toArray();
			TObjectDoubleHashMap<String> marginals = new TObjectDoubleHashMap<>();
			for(int t = 0 ; t < node.getDomains().length; t++){
				double prob = 1;
				
				if(arr != null)
				for(int j = 0 ; j < arr.length; j++){
					double w = 0;
					for(int u = 0 ; u < nodes.get(arr[j]).getDomains().length; u++){
						if(parsedGraph[i][arr[j]])
							w += message[arr[j]][i][u] * Math.exp(transitionWeights[arr[j]][u][t]);
						else
							w += message[arr[j]][i][u] * Math.exp(transitionWeights[i][t][u]);
					}
					prob *= w;
				}
				prob *= Math.exp(nodeWeights[i][t]);
				marginals.put(node.getDomains()[t], prob / z);
			}
			res.add(marginals);
		}
		return res;
	}

	
	/**
	 * Log-likelihood of the gold assignment: the sum of gold node scores and gold child-father
	 * edge scores, skipping alone nodes, minus log Z. targetDomains must hold one gold domain per
	 * node, matched case-insensitively, and a gold domain absent from a node's states is reported
	 * on standard output. A NaN from computeZ is passed on.
	 */
	@Override
    public double objectiveFunction(){
		double d = 0;
		int [] targetIndex = new int[this.targetDomains.size()];
		for(int i = 0 ; i < targetIndex.length; i++)
			targetIndex[i] = -1;
		for(int i = 0 ; i < nodes.size(); i++){
			CRFNode node = nodes.get(i);
			String [] domains = node.getDomains();
			for(int j = 0 ; j < domains.length; j++){
				if(domains[j].equalsIgnoreCase(this.targetDomains.get(i))){
					targetIndex[i] = j;
					break;
				}
			}
			if(targetIndex[i] == -1)
			{
			    System.out.println("can not find " + this.targetDomains.get(i) + " from token : " + node.getToken().getOriginal());
			}
		}
		
		for(int i = 0 ; i < nodes.size(); i++){
			if(this.aloneNodes.contains(i))
				continue;
			d += nodeWeights[i][targetIndex[i]];
			if(i != root)
				d += transitionWeights[i][targetIndex[i]][targetIndex[this.node2father.get(i)]];
		}
		
		double z = computeZ();
		if(Double.isNaN(z))
			return Double.NaN;
		return d - Math.log(z);
	}
	
	/**
	 * Partial derivative of objectiveFunction for one feature: its gold value summed over nodes,
	 * minus its expected value under the model. At each node only one key counts, the node key (i,
	 * state, -1) if the feature fired there and the edge key otherwise, both for the gold count
	 * and for each term of the expectation. Unlike objectiveFunction, a gold domain that is not
	 * found leaves index 0.
	 */
	@Override
    public double computeGradient(String feature){
		double d = 0;
		
		int [] targetIndex = new int[this.targetDomains.size()];
		for(int i = 0 ; i < nodes.size(); i++){
			CRFNode node = nodes.get(i);
			String [] domains = node.getDomains();
			for(int j = 0 ; j < domains.length; j++){
				if(domains[j].equalsIgnoreCase(this.targetDomains.get(i))){
					targetIndex[i] = j;
					break;
				}
			}
			
		}
		
		double z = this.computeZ();
		if(Double.isNaN(z))
			return Double.NaN;
		for(int i = 0 ; i < nodes.size(); i++){
			
			if(this.aloneNodes.contains(i))
				continue;
			TLongDoubleHashMap set = featureValues.get(feature);
			if(set != null){
				long key = encode(i, targetIndex[i], -1);
				if(set.contains(key)){
					d += set.get(key);
				}else{
					if(i != root){
						key = encode(i, targetIndex[i], targetIndex[node2father.get(i)]);
						if(set.contains(key)){
							d += set.get(key);
						}
					}
				}		
			}
			if(i  == root){
				// The root has no father: its expected count is over its node marginal, the share
				// of Z that computeZ sums for state j.
				for(int j = 0 ; set != null && j < nodes.get(i).getDomains().length; j++){
					// Every neighbour of the root is read as its child here, so
					// transitionWeights[n][u][j] is indexed with the root's state j as the father
					// state.
					double prob = Math.exp(nodeWeights[i][j]) / z;
					if(node2neighbours.get(i) != null)
					for(int n : node2neighbours.get(i).toArray()){
						double w = 0;
						for(int u = 0 ; u < nodes.get(n).getDomains().length; u++)
							w += message[n][i][u] * Math.exp(transitionWeights[n][u][j]);
						prob *= w;
					}
					d -= prob * set.get(encode(i, j, -1));
				}
				continue;
			}
			int father = this.node2father.get(i);
			// beta[t] is the product of messages into the father from every neighbour except i, so
			// the term below is the pairwise marginal P(y_i = j, y_father = t).
			double [] beta = new double[nodes.get(father).getDomains().length];
			for(int t = 0 ; t < nodes.get(father).getDomains().length; t++){
				int [] neighbours = node2neighbours.get(father).toArray();
				beta[t] = 1;
				for(int neighbour: neighbours){
					if(neighbour == i)
						continue;
					double w = 0;
					for(int u = 0 ; u < nodes.get(neighbour).getDomains().length; u++){
						if(parsedGraph[neighbour][father])
							w += message[neighbour][father][u] * Math.exp(transitionWeights[father][t][u]);
						else
							w += message[neighbour][father][u] * Math.exp(transitionWeights[neighbour][u][t]);
					}
					beta[t] *= w;
				}
				
			}
			// Example: with message 2, exp of edge plus father score 3, beta 1 and Z 12, the pair
			// gets probability 0.5 and subtracts 0.5 times the feature value.
			for(int j = 0 ; j < nodes.get(i).getDomains().length; j++){
				for(int t = 0 ; t < nodes.get(father).getDomains().length; t++){
					double prob = message[i][father][j] * 
							Math.exp(transitionWeights[i][j][t] + 
									nodeWeights[father][t]) * beta[t];
					prob /= z;
					set = featureValues.get(feature);
					if(set  != null){
						long key = encode(i,j,-1);
						if(set.contains(key)){
							d -= prob * set.get(key);
						}else{
							key = encode(i,j,t);
							if(set.contains(key)){
								d -= prob * set.get(key);
							}
						}
					}
				}
			}
		}
		// Non-finite gradients are printed but still returned.
		if(Double.isInfinite(d) || Double.isNaN(d)){
			System.out.println(feature + " ......d.... " + d );
		}
		return d;
	}
	
	
	/**
	 * Partition function summed at the root: for each root state j, exp(nodeWeights[root][j])
	 * times the product over neighbours of their incoming messages weighted by
	 * exp(transitionWeights[n][t][j]). For example, two root states with node weights 0 and ln 2
	 * and one neighbour whose weighted sums are 3 and 1 give Z = 1·3 + 2·1 = 5. Any NaN or
	 * infinite incoming sum returns NaN at once, which every caller treats as failure.
	 */
	@Override
    public double computeZ(){
		double d = 0;
		CRFNode node = nodes.get(root);
		
		for(int j = 0 ; j < node.getDomains().length; j++){
			double w = 1;
			if(node2neighbours.get(root) != null)
			for(int n : node2neighbours.get(root).toArray()){
				double incoming = 0;
				for(int t = 0 ;  t < nodes.get(n).getDomains().length; t++){
					incoming += message[n][root][t] * Math.exp(transitionWeights[n][t][j]);
					if(Double.isNaN(incoming) || Double.isInfinite(incoming))
						return Double.NaN;
				}
				w *= incoming;
			}
			w *= Math.exp(nodeWeights[root][j]);
			d += w;
		}
		return d;
	}
	
	public static void main(String [] args) throws Exception{
		
	}
}
