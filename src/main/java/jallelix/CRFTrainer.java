/*
 * Trains CRF feature weights from a corpus of documents, each starting with a "-DOCSTART-" line
 * and holding one tab-separated token per line, some tagged with a target entity. The constructor
 * reads the matching documents into per-title text and offset-keyed target maps, then builds
 * dependency CRF graphs for each one. It ranks NER features by the entropy of their counts in
 * GraphUtils.feature2NEcounter and chooses which entries of GraphUtils.feature2parameter become
 * trainable parameters. The L-BFGS minimizer then calls objectiveFunction and evaluateGradient,
 * which both write the current weights into that shared static map before evaluating every graph,
 * and train saves the optimum.
 */
package jallelix;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectDoubleHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.util.FileUtils;

import lbfgs.LBFGSWrapper;

import tk.Settings;
import tk.calnovan.DataStore;
import tk.calnovan.Standardize;
import tk.calnovan.wrapper.StanfordNERWapper;

public class CRFTrainer extends LBFGSWrapper{
	
	private Map<String, String> file2text; 			//text content of all articles
	private Map<String, TIntObjectHashMap<String>> file2targetDomains; 			// target domains in all training data for each article
	/**
	 * Filled for the same titles as file2text, but init reads only file2text and
	 * file2targetDomains.
	 */
	private Map<String, TIntObjectHashMap<String>> file2targetEntities; 			//target entities in all training data
	private String corpus;
	/**
	 * A document is kept only if its title contains this string as a substring.
	 */
	private String filter;
	/**
	 * Counted over kept documents only; zero or a negative value means every matching document is
	 * read, since the counter reaches 1 before it is first compared.
	 */
	private int LIMIT;
	private List<CRFGraph> graphs;									//CRF graphs built from the data
	/**
	 * Trainable parameter names in weight-vector order: index i of every weights array the
	 * optimizer passes belongs to features.get(i).
	 */
	private List<String> features;
		
	
	public  CRFTrainer(String corpus, String filter, int LIMIT){
		this.corpus = corpus;
		this.filter = filter;
		this.LIMIT = LIMIT;
		init();
	}
		
	/**
	 * Builds text by joining token strings with single spaces and blank lines as "\n", so each key
	 * in the offset maps is the character position where that token starts in the rebuilt text.
	 */
	private void readTrainingCorpus() throws  Exception{
		file2text = new HashMap<String, String>();
		file2targetDomains = new HashMap<String, TIntObjectHashMap<String>>();
		file2targetEntities = new HashMap<String, TIntObjectHashMap<String>>();
		FileInputStream fis = new FileInputStream(corpus);
		InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
		BufferedReader bufReader = new BufferedReader(isr);
		String line;
		String text ="";
		int offset = 0;

		String title = null;

		TIntObjectHashMap<String> targetDomains = new TIntObjectHashMap<String>();							//stores type:entity info for each token offset, reset for each document
		TIntObjectHashMap<String> offset2targetEntity = new TIntObjectHashMap<String>();							//stores (offset, NE in the offset) pairs
		int counter = 0;
		while( (line=bufReader.readLine())!=null){
			if(line.startsWith("-DOCSTART-")){

				// A new header closes the previous document, which is stored only if its title
				// passes the filter.
				if(title !=null && title.indexOf(this.filter)!=-1){
					
					file2text.put(title, text);
					file2targetDomains.put(title, targetDomains);
					file2targetEntities.put(title, offset2targetEntity);
					counter++;
					// With LIMIT 2, the second stored document makes counter 2 and the loop stops,
					// so later documents, the last one included, are never read.
					if(counter==LIMIT){
						break;
					}			
				}
				// Drops the first 12 characters and the last character of the header to get the
				// title.
				title = line.substring(12, line.length()-1);
				text = "";
				targetDomains = new TIntObjectHashMap<String>();
				offset2targetEntity = new TIntObjectHashMap<String>();
				offset = 0;
				continue;
			}else if(line.equalsIgnoreCase("")){
				text+="\n";
				// Adds 1 for the "\n" appended to text, which keeps offsets aligned with text.
				offset +=line.length()+1;	
				continue;
			}else{
				String fields[] = line.split("\t");
				String entity;
				// A fourth column carries the target entity, URL-decoded and unicode-converted
				// before it is stored.
				if(fields.length > 3){
					entity = Standardize.unicodeConverter(URLDecoder.decode(fields[3], "UTF-8"));
					offset2targetEntity.put(offset, entity);
					String type = DataStore.getNETypeForEntity(DataStore.getIdforEntity(entity));

					// The type from DataStore wins; a fifth column is used only when the lookup
					// gives null or UNKNOWN.
					if(type == null || type.equalsIgnoreCase("UNKNOWN"))
							type = fields.length > 4 ? fields[4] : "UNKNOWN";
					// Values have the form type::entity, and tokens without an entity (a line of
					// fewer than four columns) get O::--NM--.
					targetDomains.put(offset, type+"::"+entity);
					text+=fields[0]+" ";
					// Plus one for the trailing space, e.g. tokens "EU" then "rejects" get offsets
					// 0 and 3.
					offset+=fields[0].length()+1;
				}else{
					targetDomains.put(offset, "O::--NM--");
					text+=fields[0]+" ";
					offset+=fields[0].length()+1;
				}
			}
		}
		
		// The final document has no following header, so it is stored here unless the limit was
		// already reached.
		if(title.indexOf(this.filter)!=-1 && (LIMIT <= 0 || counter < LIMIT)){
			file2text.put(title, text);
			file2targetDomains.put(title, targetDomains);
			file2targetEntities.put(title, offset2targetEntity);
		}
		isr.close();
		fis.close();
	}
	

	public void init(){
		try{
			readTrainingCorpus();
		}catch (Exception e){
			throw new IllegalStateException("Cannot read the corpus " + corpus, e);
		}
		// Graph building fills the static GraphUtils.feature2NEcounter and feature2parameter maps
		// that the selection below reads.
		this.graphs = new ArrayList<CRFGraph>();
		for(String file : this.file2text.keySet()){
			String text = file2text.get(file);
			TIntObjectHashMap<String> offset2Entities = file2targetDomains.get(file);
			List<CRFGraph> docGraphs = GraphUtils.buildDependencyGraph(text, true, offset2Entities);												//build CRF graph, define potential functions for each cliques (the edges)
			for(CRFGraph graph : docGraphs){
				graph.setTargetDomains(file2targetDomains.get(file));

				((DependencyCRFGraph)graph).initFeature();											//In jalleLix, this function collect the values for all the features.

				graph.setTrainingStatus(false);
				this.graphs.add(graph);
			}
		}

		// Only NER features other than LingFeature and TypePrior compete; counter ends as the
		// number of such candidates in the front of the array.
		String candidateFeatures[] = new String[GraphUtils.feature2NEcounter.keySet().size()];
		int counter = 0;
		for(String feature : GraphUtils.feature2NEcounter.keySet()){
			if(feature.startsWith("NERFeature") && !feature.equalsIgnoreCase("NERFeature$LingFeature") &&  feature.indexOf("NERFeature$TypePrior")==-1){
				candidateFeatures[counter++] = feature;
			}
		}

		TObjectDoubleHashMap<String> featureEntropy = new TObjectDoubleHashMap<String>();
		for(int i=0; i<counter; i++){
			String feature = candidateFeatures[i];
			TObjectIntHashMap<String> featureCounts = GraphUtils.feature2NEcounter.get(feature);
			// A feature whose map has a single key with a count below 3 gets infinite entropy, so
			// it sorts last and is never selected.
			if(featureCounts.size()==1 && featureCounts.values()[0]<3){
				System.out.println("Removed "+feature+" due to noise...");
				featureEntropy.put(feature, Double.POSITIVE_INFINITY);
				continue;
			}
			int sum = 0;
			for(String key : featureCounts.keySet()){
				sum+= featureCounts.get(key);
			}
			double entropy= 0;
			for(String key : featureCounts.keySet()){
				double probability = (double)featureCounts.get(key)/(double)sum;
				// Shannon entropy in bits, e.g. counts {3, 1} give p = 0.75 and 0.25 and about
				// 0.811.
				entropy+= 0-(probability*Math.log(probability)/Math.log(2));
			}
			featureEntropy.put(feature, entropy);
		}

		// Exchange sort into ascending entropy, so the lowest-entropy candidate sits at index 0.
		for(int i=0; i<counter; i++){
			for(int j=i+1; j<counter; j++){
				if(featureEntropy.get(candidateFeatures[i]) > featureEntropy.get(candidateFeatures[j])){
					String tmp = candidateFeatures[i];
					candidateFeatures[i] = candidateFeatures[j];
					candidateFeatures[j] = tmp;
				}
			}
		}
		System.out.println("Best feature: "+candidateFeatures[0]+" "+featureEntropy.get(candidateFeatures[0]));
		System.out.println("Worst feature: "+candidateFeatures[counter-1]+" "+featureEntropy.get(candidateFeatures[counter-1]));
		System.out.println(counter);
		this.features = new ArrayList<String>();
		Set<String> selectedPrefixes = new HashSet<String>();
		int NUM_FEATURES = 200;														//Training on NUM_FEATURES best features.

		// Takes up to the 200 lowest-entropy candidates with finite entropy, plus any later ones
		// with zero entropy.
		for(int i =0; i<Math.min(NUM_FEATURES, counter);i++){
			if(!Double.isInfinite(featureEntropy.get(candidateFeatures[i]))){
				selectedPrefixes.add(candidateFeatures[i]);
			}
		}
		for(int i =Math.min(NUM_FEATURES, counter); i<counter;i++){
			if(featureEntropy.get(candidateFeatures[i]) == 0){
				selectedPrefixes.add(candidateFeatures[i]);
			}
		}

		// A competing parameter is kept only if the text before its last '$' is a selected
		// candidate; every other parameter is always kept.
		for(String feature : GraphUtils.feature2parameter.keySet()){
			if(feature.startsWith("NERFeature") && !feature.equalsIgnoreCase("NERFeature$LingFeature") &&  feature.indexOf("NERFeature$TypePrior")==-1){
				String prefix = null;
				for(int pos=feature.length()-1;pos>=0;pos--){
					if(feature.charAt(pos)=='$'){
						prefix = feature.substring(0, pos);
						break;
					}
				}
				if(selectedPrefixes.contains(prefix)){
					this.features.add(feature);
				}
			}else{
				this.features.add(feature);
			}
		}

		double [] weights = new double[this.features.size()];
		for (int i = 0; i < weights.length; i++) {
			weights[i] = GraphUtils.feature2parameter.get(this.features.get(i));
		}
		// The optimizer's weight vectors will have this length, matching the features list.
		this.setNumParameters(this.features.size());												//Number of features collected in the training data
	}
	
 	
	@Override
	public double objectiveFunction(double[] weights) {
		for (int i = 0; i < weights.length; i++) {
			GraphUtils.feature2parameter.put(this.features.get(i), weights[i]);

		}
		double total=0;
		
		for(CRFGraph graph : this.graphs){
			((DependencyCRFGraph)graph).initFeature();
			graph.buildAlphaBeta();
			total-=graph.objectiveFunction();
			if(Double.isNaN(total))	return Double.NaN;
		}
		return total;
	}

	@Override
	public double[] evaluateGradient(double[] weights) {
		for (int i = 0; i < weights.length; i++) {
			GraphUtils.feature2parameter.put(this.features.get(i), weights[i]);
		}
		double[] grad = new double[this.features.size()]; 				//returns the gradient of the objective function
		for(int i=0; i<grad.length; i++){
			for(CRFGraph graph : this.graphs){
				grad[i]-=graph.computeGradient(this.features.get(i));
			}
		}
		System.out.println("Done!");
		return grad;
	}

	/**
	 * The file gets one "name\tweight" line per parameter, in features order.
	 */
	public void train() throws Exception{

		double[] weights = findArgmin();							//From LBFGSWrapper function

		BufferedWriter writer = FileUtils.getBufferedUTF8Writer(Settings.FEATURE_FILE);
		System.out.println("Writing "+this.features.size()+" features to "+Settings.FEATURE_FILE+"...");
		for(int i=0; i<weights.length; i++){
			String line = this.features.get(i)+"\t"+Double.toString(weights[i])+"\n";
			writer.write(line);
		}
		writer.flush();
		writer.close();
		System.out.println("Done!");
	}

	public static void main(String[] args) throws Exception {
		// Arguments are the corpus path, the title filter, the document limit and an optional NER
		// model path. The model is set first, since the constructor already builds every graph.
		if(args.length > 3){																//NER model path specified
			StanfordNERWapper.model = args[3];
		}
		CRFTrainer trainer = new CRFTrainer(args[0], args[1], Integer.parseInt(args[2]));	
		trainer.train();
	}
	

}
