/*
 * Runs a Hadoop job over a Wikipedia XML dump and emits relation patterns for the person articles
 * that have an entry in a gender-facts file. run configures the job, and MyMapper.setup fills the
 * static lookup fields and loads one MaltParser model that map later uses. map passes each
 * matching page to a MyRun on its own thread. MyRun strips the wiki markup, records each link's
 * offset, tokenizes and tags the text, and has eight PThread workers dependency-parse the
 * sentences in parallel. It then uses getRelation and getBoundedShortestPath to turn the parse
 * path between two mentions into a pattern string. Each output record has a pattern line as key
 * and the article title as value.
 */
package tk.calnovan.hadoop;

import edu.stanford.nlp.ling.HasWord;
import edu.stanford.nlp.ling.Word;
import edu.stanford.nlp.process.DocumentPreprocessor;
import edu.stanford.nlp.process.PTBTokenizer;
import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javatools.datatypes.Pair;
import javatools.filehandlers.FileLines;

import mpi.tokenizer.data.Token;
import mpi.tokenizer.data.Tokenizer;
import mpi.tokenizer.data.TokenizerManager;
import mpi.tokenizer.data.Tokens;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.maltparser.MaltParserService;

import tk.datastructure.Mention;
import tk.datastructure.Name;
import tk.calnovan.DataStore;
import tk.calnovan.wrapper.MaltParserWrapper;

public class WikipediaParsedRelationExtractionV2  extends Configured implements Tool{
	  /**
	   * Per-article time budget in milliseconds for the extraction thread started in map: 5 * 60 *
	   * 1000 = 300000, that is five minutes.
	   */
	  public static long timeout = 5 * 60 * 1000;
	  /**
	   * Sentences with more than this many tokens are still parsed but skipped when patterns are
	   * extracted.
	   */
	  public static int lengthThreshold = 100;
	  /**
	   * These fields are static, so they are shared by every mapper instance in the task JVM;
	   * setup assigns them and map reads them.
	   */
	  private static Set<String> articles;
	  private static Set<String> englishWords;
	  /**
	   * Maps an underscored entity name to 1 for male and 0 for any other gender value.
	   */
	  private static TObjectIntHashMap<String> entity2gender;
	  /**
	   * Maps the entity name with spaces back to its underscored form, so a page title can be
	   * looked up directly.
	   */
	  private static HashMap<String, String> title2entity;
	  
	  public static void main(String[] args) throws Exception {
		  Configuration conf = new Configuration();
		  // ToolRunner consumes the generic Hadoop options and passes the rest to run; its return
		  // value becomes the process exit code.
		  System.exit(ToolRunner.run(conf, new WikipediaParsedRelationExtractionV2(), args));  
	  }
	  
	  private static final String INPUT_OPTION = "input";
	  private static final String OUTPUT_OPTION = "output";

	  @SuppressWarnings("static-access")
	  public int run(String[] args) throws Exception {
	    Options options = new Options();

	    OptionBuilder.withArgName("path");
	    OptionBuilder.hasArg();
	    OptionBuilder.withDescription("XML dump file");
	    options.addOption(OptionBuilder.create(INPUT_OPTION));

	    OptionBuilder.withArgName("path");
	    OptionBuilder.hasArg();
	    OptionBuilder.withDescription("output path");
	    options.addOption(OptionBuilder.create(OUTPUT_OPTION));

	    CommandLine cmdline = null;
	    CommandLineParser parser = new GnuParser();
	    try {
	      cmdline = parser.parse(options, args);
	    } catch (ParseException exp) {
	      System.err.println("Error parsing command line: " + exp.getMessage());
	      return -1;
	    }

	    // Both -input and -output are required; without either, usage is printed and run returns
	    // -1 without submitting a job.
	    if (!cmdline.hasOption(INPUT_OPTION) || !cmdline.hasOption(OUTPUT_OPTION)) {
	      HelpFormatter formatter = new HelpFormatter();
	      formatter.printHelp(this.getClass().getName(), options);
	      ToolRunner.printGenericCommandUsage(System.out);
	      return -1;
	    }

	    String inputPath = cmdline.getOptionValue(INPUT_OPTION);
	    String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

	    Job job = Job.getInstance(super.getConf(), "extract relations");
	    job.setJarByClass(WikipediaParsedRelationExtractionV2.class);

	    job.setMapperClass(MyMapper.class);

	    job.setOutputKeyClass(Text.class);
	    job.setOutputValueClass(Text.class);
	    // Input records come from WikipediaPageInputFormat as one WikipediaPage per value, and
	    // both output key and value are Text.
	    job.setInputFormatClass(WikipediaPageInputFormat.class);
	    FileInputFormat.addInputPath(job, new Path(inputPath));
	    FileOutputFormat.setOutputPath(job, new Path(outputPath));

	    // The process exits here with 0 on success and 1 on failure, so the return below is only
	    // reached if exit does not end the JVM.
	    System.exit(job.waitForCompletion(true) ? 0 : 1);

	    return 0;
	  }

	  private static class MyMapper extends Mapper<LongWritable, WikipediaPage, Text, Text> {
		  /**
		   * One parser instance per mapper; each article thread and all of its PThread workers
		   * call this same object.
		   */
		  private MaltParserService parser;
		  
		  /**
		   * Loads the article list, the English word list and the gender facts into static fields,
		   * then copies the parser model into the working directory that "-w ./" points at. If any
		   * step throws, it is printed and the task fails.
		   */
		  public void setup(Context context) throws IOException{
			  Path path = new Path("/user/exampleuser/articles");
			  articles = new HashSet<String>();
			  try{
				  FileSystem filesystem = FileSystem.get(new Configuration());
				  BufferedReader buffReader = new BufferedReader(new InputStreamReader(filesystem.open(path)));
				  String line;
				  while ((line = buffReader.readLine()) != null) {
					// Underscores become spaces so entries have the same form as page titles.
					articles.add(line.replaceAll("_", " "));
				  }
				  buffReader.close();	
				  
				  englishWords = new HashSet<String>();
				  filesystem = FileSystem.get(new Configuration());
				  buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/exampleuser/english_words"))));
				  line = null;
				  while ((line = buffReader.readLine()) != null) {
					englishWords.add(line);
				  }
				  buffReader.close();	
				  
				  entity2gender = new TObjectIntHashMap<String>();
				  title2entity = new HashMap<String, String>();
				  filesystem = FileSystem.get(new Configuration());
				  buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/exampleuser/genderFacts")), "UTF-8"));
				  line = null;
				  while ((line = buffReader.readLine()) != null) {
					// Each line is tab-separated. The first field loses its first and last
					// character, so "<Some_Person>\t<female>" gives entity "Some_Person", gender
					// 0, and title key "Some Person".
					String[] fields = line.split("\t");
					int gender = fields[1].equalsIgnoreCase("<male>") ? 1 : 0;
					String entity = fields[0].substring(1,fields[0].length() - 1);
					entity2gender.put(entity, gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				  }
				  buffReader.close();	
				  
				  // The model file is streamed in 1 KB chunks into the task's local working
				  // directory, because the parser is started with "-w ./" and config name
				  // engmalt.linear-1.7 and reads the model from there.
				  InputStream inputStream = filesystem.open(new Path("/user/exampleuser/malt-parser/engmalt.linear-1.7.mco")).getWrappedStream();
				  OutputStream outputStream = new FileOutputStream(new File("./engmalt.linear-1.7.mco"));
				  int read = 0;
				  byte[] bytes = new byte[1024];	 
				  while ((read = inputStream.read(bytes)) != -1) {
					  outputStream.write(bytes, 0, read);
				  }
				  inputStream.close();
				  outputStream.close();
				  
				  parser = new MaltParserService();
				  parser.initializeParserModel("-c engmalt.linear-1.7 -m parse -w ./ -lfi parser.log");
			  } catch(Exception e){
				  e.printStackTrace();
				  throw new IOException(e);
			  }
		  }
		  
	    /**
	     * Only articles whose title is a gender-facts key are processed. The extraction runs on
	     * its own thread, and the mapper waits for it at most timeout milliseconds; an article not
	     * done by then is interrupted and writes nothing.
	     */
	    @Override
	    public void map(LongWritable key, WikipediaPage p, Context context)
	        throws IOException, InterruptedException {	
	      if(p.isArticle()){
		      // Line breaks inside a title are collapsed to one space so the title can match a
		      // title2entity key.
		      String title = p.getTitle().replaceAll("[\\r\\n]+"," ");

		      String page = null;		  
		      try {
		    	  page = p.getRawXML(); 
		      } catch(Exception e){
		    	  // A page whose raw XML cannot be read is dropped silently.
		    	  return;
		      }
		      
		      MyRun run = null;
		      if(!title2entity.containsKey(title)) return;
		      // The gender is looked up through the underscored entity, because entity2gender is
		      // keyed by that form.
		      run = new MyRun(page, title, parser, entity2gender.get(title2entity.get(title)));

		      Thread thread = new Thread(run);

		      thread.start();
		      try {
		        thread.join(timeout);
		      } catch(Exception e){
		        e.printStackTrace(); 
		      }

		      // The pattern list is read only after the worker thread has ended, so no writes to
		      // it are still in progress.
		      if(!thread.isAlive()){
			      for(String pattern : run.getPatterns()){
				      context.write(new Text(pattern), new Text(run.getName())); 
			      }
		      }
		      
		      if(thread.isAlive()){
		        // Interrupting sets the flag that createFactorGraph checks between sentences, and
		        // it breaks that method's join on the PThread workers.
		        thread.interrupt();
		      }
	      } 
	    }
  }
  
  /**
   * Processes one article: it holds the raw page XML, the title, the subject's gender and the
   * shared parser, and collects tab-separated pattern lines in patterns for map to emit.
   */
  public static final class MyRun implements Runnable{
    private String html;
    private String entity;
    private int gender;
    private List<String> patterns = new ArrayList<String>();
    private String name;
    private MaltParserService parser;
    
    
    public MyRun(String html, String name, MaltParserService parser, int gender){
      this.html = html;
      this.name = name;
      // The underscored form is used as the subject's ground-truth value in every pattern where
      // the subject appears.
      this.entity = name.replaceAll(" ", "_");
      this.parser = parser;
      this.gender = gender;
    }
    
    /**
     * Extracts the wikitext body, skips redirects, cuts the article at "==See also==" and then at
     * "==Publications==", cleans the markup, and passes the result to createFactorGraph.
     * Unescaping comes before removeRefTags so that escaped &lt;ref&gt; markup becomes real tags
     * that can be removed.
     */
    public void run() {

      String text = FileLines.readBetween(html, "<text xml:space=\"preserve\">", "</text>");
      if (text != null && text!= "" && !text.startsWith("#REDIRECT [[")) {
    	int index = text.indexOf("==See also==");
        if(index != -1){
        	text = text.substring(0, index);
        }
        
        index = text.indexOf("==Publications==");
        if(index != -1){
        	text = text.substring(0, index);
        }
    	  
      	text = StringEscapeUtils.unescapeHtml(text);      	
      	text = removeRefTags(text);
      	// removeNoiseLines works on whole lines, so it runs before the per-line cleanText pass,
      	// which strips templates and tags inside lines.
      	text = removeNoiseLines(text);

      	String cleantext = "";        	        	
      	for(String line : text.split("\n")){    		
      		cleantext += cleanText(line) + "\n";    		
      	}      	
      	
    	//replace the first bold ('''...''') span by the entity name
      	int firstOff = cleantext.indexOf("'''");
	    // For example, "'''Jane Roe''' was" becomes the title followed by " was". The search for
	    // the closing mark starts at firstOff + 1, and the + 3 skips the closing quotes.
	    if(firstOff != -1){
	    	int end = cleantext.indexOf("'''", firstOff + 1);
	    	if(end != -1){
	    		cleantext = cleantext.substring(0, firstOff) + name + cleantext.substring(end + 3);
	    	}
	    }      	
	    
	    // Italic markers are removed after the bold span has been handled; otherwise the bold
	    // quotes would be split and no longer found.
	    cleantext = cleantext.replaceAll("''", "");
	    createFactorGraph(cleantext);
      }
    }
    
    /**
     * Builds plain text with link annotations and splits it into sentences. It parses the
     * sentences concurrently, then collects patterns for every pair of linked mentions in a
     * sentence, and for each linked mention paired with the subject, found either as a run of its
     * name tokens or as the gendered pronoun.
     */
    private void createFactorGraph(String text){    	
    	// Integer.MAX_VALUE means the path-length check in getRelation never rejects a path.
    	int limitPath = Integer.MAX_VALUE;
    	List<String> sentences = new ArrayList<String>();
    	TIntObjectHashMap<Map<Pair<Integer, Integer>,String>> sentenceId2parsedTree = new TIntObjectHashMap<Map<Pair<Integer, Integer>,String>>();
    	BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue = new LinkedBlockingQueue<Pair<Integer, List<Token>>>();
    	TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
    	TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
    	TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();
    	Pair<String, List<Name>> annotated = getAnnotations(text);
    	String cleanText = annotated.first;
    	List<Name> annotations = annotated.second;
    	Mention centerMention = new Mention();
    	// Only the mention string of this object is read later; it is never matched by offset.
    	centerMention.setCharOffset(-1);
    	String mentionStr = entity.replace("_", " ");
    	
    	//remove (...) part at the end of entity name
    	int index = mentionStr.indexOf("(");
    	// For example, "Foo Bar (singer)" becomes "Foo Bar " here and "Foo Bar" after trim.
    	if(index != -1){
    		mentionStr = mentionStr.substring(0, index);
    	}
    	
    	mentionStr = mentionStr.trim();
    	centerMention.setMention(mentionStr);
    	centerMention.setGroundTruth(entity);
    	
    	// The tokenizer gives every token a POS tag, a lemma and begin and end character offsets
    	// into cleanText; all later token indices refer to this list.
    	Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText, Tokenizer.type.pos, true);
    	
    	//treat past participles not preceded by "be" as past tense
    	for(int i = 1; i < allTokens.size(); i++){
    		// The loop starts at 1 because each token needs its predecessor's lemma. Every VBN
    		// whose previous lemma is not "be" is retagged VBD.
    		Token token = allTokens.getToken(i);
    		if(token.getPOS().equalsIgnoreCase("VBN")){
    			String lemma = allTokens.getToken(i - 1).getLemma();
    			if(lemma.equalsIgnoreCase("be")) continue;
    			else{
    				token.setPOS("VBD");
    			}
    		}
    	}
    	
    	// The Stanford preprocessor is used only for sentence boundaries. The running tokenId maps
    	// its sentences onto allTokens, which relies on both tokenizers producing the same number
    	// of tokens in the same order.
    	Reader reader = new StringReader(cleanText);	    	
    	DocumentPreprocessor dp = new DocumentPreprocessor(reader);
    	Iterator<List<HasWord>> it = dp.iterator();
    	int tokenId = 0;
    	int senId = 0;

    	while (it.hasNext()) {
    		List<HasWord> senList = it.next();	    		

    		int beginToken = tokenId;
    		// Inside one preprocessor sentence, a newline between two tokens ends a sub-sentence
    		// when the next token starts with A–Z. For example, with tokens 10 to 19, a newline
    		// after token 13 and token 14 "He", the first sentence covers tokens 10 to 13 (4
    		// tokens) and the next begins at 14.
    		for(int i = tokenId; i < tokenId + senList.size() - 1; i++){
    			String textInBetween = cleanText.substring(allTokens.getToken(i).getEndIndex(), allTokens.getToken(i+1).getBeginIndex());
    			if(textInBetween.indexOf("\n") != -1){
    				char firstChar = allTokens.getToken(i+1).getOriginal().charAt(0);
    				if('A' <= firstChar && firstChar <= 'Z'){
    					String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(i).getEndIndex());
    					sentences.add(senText);
    					sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
    					sentenceId2beginToken.put(senId, beginToken);
    					sentenceId2numTokens.put(senId, i + 1 - beginToken);

    					List<Token> labels = getTokens(beginToken, i + 1 - beginToken, allTokens);
    					// Each queued entry carries its sentence id, so results can be stored
    					// under that id whatever order the workers finish in.
    					rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));    			    	  
    					beginToken = i+1;
    					senId++;
    				}
    			}
    		}
    		// The rest of the preprocessor sentence, from beginToken to its last token, becomes
    		// the final sentence for that sentence.
    		String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(tokenId+senList.size()-1).getEndIndex());
    		sentences.add(senText);
    		sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
    		sentenceId2beginToken.put(senId, beginToken);
    		sentenceId2numTokens.put(senId, tokenId+senList.size() - beginToken);

    		List<Token> labels = getTokens(beginToken, tokenId+senList.size() - beginToken, allTokens);
    		rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));
    		senId++;
    		tokenId += senList.size();
    	}	    	
    	
    	List<Thread> threads = new ArrayList<Thread>();	    

    	// The queue is filled completely before the workers start, so a worker that finds it empty
    	// can stop. It is emptied when this run is interrupted.
    	for(int i= 0;i < 8;i++){
    		// All eight workers share one parser instance, one queue and one result map.
    		threads.add(new PThread(sentenceId2parsedTree, rawWordQueue, parser));
    	}

    	for(Thread thread : threads){		
    		thread.start();	    		
    	} 

    	try {
    		for(Thread thread : threads){		
    			thread.join();	    		
    		}

    		//ensure all zombie threads are killed
    		for(Thread thread : threads){
    			if(thread.isAlive()){
    				thread.interrupt();
    			}
    		}
    	} catch(InterruptedException e){
    		e.printStackTrace();
    		// Interrupted on the mapper's timeout: the workers take no more sentences.
    		rawWordQueue.clear();
    		return;
    	}	    	

    	// Annotations are in increasing offset order and sentences are visited in increasing
    	// offset, so nameId only moves forward across sentences. alreadyChecked records every
    	// token covered by a link so the subject scan below skips it.
    	int nameId = 0;
    	TIntHashSet alreadyChecked = new TIntHashSet();
    	
    	for(senId = 0;senId < sentences.size(); senId++){
    		// This is the check that lets a timed-out article stop between sentences after map
    		// interrupts it.
    		if(Thread.currentThread().isInterrupted()) return;
    		int beginToken = sentenceId2beginToken.get(senId);
    		int numTokens = sentenceId2numTokens.get(senId);

    		//drop long sentences and those the parser failed on
    		if(numTokens <= lengthThreshold && sentenceId2parsedTree.containsKey(senId)){
    			String sentence = sentences.get(senId);
    			Map<Pair<Integer, Integer>, String> parsedGraph = sentenceId2parsedTree.get(senId);

    			int sentenceOffset = sentenceId2offset.get(senId);

    			// Skips annotations that start before this sentence; with endNameId below, the
    			// annotations whose offset lies in [sentenceOffset, sentenceOffset + length)
    			// belong to this sentence.
    			for(;nameId < annotations.size() && annotations.get(nameId).getOffset() < sentenceOffset;nameId++);
    			
    			int endNameId = nameId;
    			while(endNameId < annotations.size() && annotations.get(endNameId).getOffset() < sentenceOffset + sentence.length()){
    				endNameId++;
    			}

    			TIntObjectHashMap<Pair<Integer, Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer, Integer>>();

    			List<Mention> mentionList = new ArrayList<Mention>();
    			for(int i = nameId;i < endNameId; i++){
    				Mention mention = new Mention();	    				
    				mention.setMention(annotations.get(i).getName());
    				mention.setCharOffset(annotations.get(i).getOffset());
    				mention.setGroundTruth(annotations.get(i).getGroundTruth());

    				mentionList.add(mention);	    				

    				// The span is [firstToken, endToken): the first token starting at or after the
    				// link offset, up to the first token starting at or after the link's end. For
    				// a link at 120 of length 9 with tokens starting at 120, 125 and 130, the span
    				// covers the first two.
    				int firstToken = beginToken;
    				while(allTokens.getToken(firstToken).getBeginIndex() < mention.getCharOffset())
    					firstToken++;


    				int endToken = firstToken;
    				while(endToken < allTokens.size() && allTokens.getToken(endToken).getBeginIndex() < (mention.getCharOffset() + mention.getMention().length()))
    					endToken++;

    				// Boundaries are keyed by the global annotation index i, while mentionList is
    				// indexed by i - nameId.
    				mention2tokenBoundary.put(i, new Pair<Integer, Integer>(firstToken, endToken));

    				for(int j = firstToken;j < endToken; j++){
    					alreadyChecked.add(j);
    				}
    			}	    			

    			// Each unordered pair is visited once. The mention whose span starts first is
    			// passed as the first argument and written first in the pattern: mention, ground
    			// truth, relation, mention, ground truth.
    			for(int i = nameId;i<endNameId;i++){
    				Pair<Integer, Integer> pi = mention2tokenBoundary.get(i); 
    				for(int j = i+1;j< endNameId;j++){
    					Pair<Integer, Integer> pj = mention2tokenBoundary.get(j);
    					if(pi.first < pj.first){
    						String[] relations = getRelation(pi, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
    						if(relations != null){
    							for(String relation : relations){
    								patterns.add(mentionList.get(i - nameId).getMention() + "\t" + mentionList.get(i - nameId).getGroundTruth() + "\t" + relation + "\t" + mentionList.get(j - nameId).getMention() + "\t" + mentionList.get(j - nameId).getGroundTruth());
    							}
    						}
    					}
    					else{
    						String[] relations = getRelation(pj, pi, parsedGraph, numTokens, beginToken, allTokens, limitPath);
    						if(relations != null){
    							for(String relation : relations){
    								patterns.add(mentionList.get(j - nameId).getMention() + "\t" + mentionList.get(j - nameId).getGroundTruth() + "\t" + relation + "\t" + mentionList.get(i - nameId).getMention() + "\t" + mentionList.get(i - nameId).getGroundTruth());
    							}
    						}
    					}
    				}
    			}	    			

    			// The subject's capitalized name tokens; for "Foo Bar" this is {"Foo", "Bar"}.
    			// Lowercase words in the name are never matched.
    			Set<String> nameToks = new HashSet<String>();
    			for(Word word : PTBTokenizer.factory().getTokenizer(new StringReader(centerMention.getMention())).tokenize()){
    				if(isUpperCase(word.word())){
    					nameToks.add(word.word());
    				}
    			}

    			// Gender 1 selects "he"; gender 0, which covers every non-male value, selects
    			// "she".
    			String pronounLower = gender == 1 ? "he" : "she"; 
    			String pronounUpper = gender == 1 ? "He" : "She";

    			for(int i = beginToken;i < beginToken + numTokens; i++){
    				if(alreadyChecked.contains(i)){
    					continue;
    				}

    				Token word = allTokens.getToken(i);
    				if(nameToks.contains(word.getOriginal())){
    					int j = i + 1;
    					while(j < beginToken + numTokens && nameToks.contains(allTokens.getToken(j).getOriginal()))
    						j++;
    					
    					//HACK: filter out proper noun
    					if(!(i > 0 && isUpperCase(allTokens.getToken(i - 1).getOriginal())) && !(j < beginToken + numTokens && isUpperCase(allTokens.getToken(j).getOriginal()))){
	    					// A run of consecutive name tokens i to j-1, outside any link, stands
	    					// for the subject. It is rejected when the token before or after the
	    					// run is capitalized, as in "Bar Building".
	    					Pair<Integer, Integer> pair = new Pair<Integer, Integer>(i, j); 
	      					// The subject is paired with every linked mention in the sentence and
	      					// is written as the entity with spaces plus its underscored ground
	      					// truth.
	      					for(int u = nameId;u<endNameId;u++){
	      						Pair<Integer, Integer> pj = mention2tokenBoundary.get(u);
	      						if(pair.first < pj.first){
	      							String[] relations = getRelation(pair, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
	      							if(relations != null){
	      								for(String relation : relations){
	      									patterns.add(entity.replaceAll("_", " ") + "\t" + entity + "\t" + relation + "\t" + mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth());
	      								}
	      							}
	      						}
	      						else{
	      							String[] relations = getRelation(pj, pair, parsedGraph, numTokens, beginToken, allTokens, limitPath);
	      							if(relations != null){
	      								for(String relation : relations){
	      									patterns.add(mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth() + "\t" + relation + "\t" + entity.replaceAll("_", " ") + "\t" + entity);
	      								}
	      							}
	      						}
	      					}
    					}
      					
						//the loop increment continues at token j
						i = j - 1;   					
						// The run is skipped whether it was accepted or rejected, so its tokens
						// are not checked again as pronouns.
						continue;
					}

					// The comparison ignores case, so both checks accept any casing of the
					// pronoun. The match becomes a one-token span (i, i+1) and is paired like a
					// name run.
					if(word.getOriginal().equalsIgnoreCase(pronounLower) || word.getOriginal().equalsIgnoreCase(pronounUpper)){
						Pair<Integer, Integer> pair = new Pair<Integer, Integer>(i, i + 1); 
						for(int u = nameId;u<endNameId;u++){
							Pair<Integer, Integer> pj = mention2tokenBoundary.get(u);
							if(pair.first < pj.first){
								String[] relations = getRelation(pair, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if(relations != null){
									for(String relation : relations){
										patterns.add(entity.replaceAll("_", " ") + "\t" + entity + "\t" + relation + "\t" + mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth());
									}
								}
							}
							else{
								String[] relations = getRelation(pj, pair, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if(relations != null){
									for(String relation : relations){
										patterns.add(mentionList.get(u - nameId).getMention() + "\t" + mentionList.get(u - nameId).getGroundTruth() + "\t" + relation + "\t" + entity.replaceAll("_", " ") + "\t" + entity);
									}
								}
							}
						}
					}
				}
			}
		}
    }
    
	/**
	 * Replaces each [[target|label]] with label and each [[target]] with target, and records a
	 * Name at the character offset of the kept text within the whole returned string. The ground
	 * truth is the target with spaces turned into underscores. For example, "See [[Foo Bar|the
	 * bar]] now" gives "See the bar now\n" and Name("the bar", 4) with ground truth "Foo_Bar".
	 */
	private Pair<String, List<Name>> getAnnotations(String cleantext) {
		int offset = 0;

		String text = "";

		List<Name> names = new ArrayList<Name>();

		for(String line : cleantext.split("\n")){	

			int start = 0;
			int begin = line.indexOf("[[", start);

			while(begin != -1){
				int end = line.indexOf("]]",begin + 1);

				// An unclosed "[[" stops link parsing for this line; the rest of the line is
				// copied literally.
				if(end == -1){
					break;
				}

				text += line.substring(start, begin);

				offset = text.length();

				String link = line.substring(begin + 2, end);
				int pipeIndex = link.indexOf("|");
				if(pipeIndex == -1){
					text += link;

					Name name = new Name(link, offset);
					name.setGroundTruth(link.replaceAll(" ", "_"));

					names.add(name);
				}
				else {
					text += link.substring(pipeIndex+1);
					Name name = new Name(link.substring(pipeIndex+1), offset);
					name.setGroundTruth(link.substring(0, pipeIndex).replaceAll(" ", "_"));

					names.add(name);
				}

				start = end+2;

				begin = line.indexOf("[[", start);
			}

			// Each line gets its "\n" back, so the offsets stay consistent with the text that is
			// tokenized.
			text += line.substring(start) + "\n";

			offset = text.length();
		}

		return new Pair<String, List<Name>>(text,names);
	}
	
	/**
	 * Drops whole lines that start with list, template, link, comment or table markup; a line that
	 * begins with a link is removed together with that link.
	 */
	private String removeNoiseLines(String text){
		String res = "";
      	for(String line : text.split("\n")){
      		if(line.startsWith("*") || line.startsWith("{{") || line.startsWith("}}") || line.startsWith("[[") || line.startsWith("<!--") || line.startsWith("|") || line.startsWith(" |"))
      			continue;
      		
      		res += line + "\n";
      	}
      	return res;
	}
    
	/**
	 * Copies the text outside ref elements. A "<ref" with a later "/>" and no "</ref>" between
	 * them is skipped up to the "/>" (this also removes "<references/>"); otherwise everything up
	 * to the next "</ref>" is skipped. For example, "a<ref name=x/>b<ref>c</ref>d" gives "abd".
	 */
	private String removeRefTags(String text) {
    	// delete any ref tags
		String res = ""; 

		int start = 0;
		int begin = text.indexOf("<ref", start);

		while(begin != -1){
			res += text.substring(start, begin);

			int end = text.indexOf("/>", begin);

			if(end != -1){
				String attText = text.substring(begin+1, end);
				if(attText.indexOf("</ref>") == -1){
					start = end + 2;
					begin = text.indexOf("<ref", start);
					continue;
				}

				end = text.indexOf("</ref>", begin + 1);

				start = end + 6;
				begin = text.indexOf("<ref", start);
				continue;
			}

			end = text.indexOf("</ref>", begin + 1);

			// With neither "/>" nor "</ref>" after it, the text from this "<ref" to the end is
			// kept unchanged.
			if(end == -1){
				return res + text.substring(begin);
			}

			start = end + 6;
			begin = text.indexOf("<ref", start);
		}

		if(start < text.length())
			res += text.substring(start, text.length());

		return res;
	}

	public List<String> getPatterns(){
      return patterns;
    }
    
    public String getName(){
      return name;
    }
  }
  
  /**
   * Cleans one line. Lines starting with two spaces, "{" or "!" become empty; the caller still
   * adds their newline.
   */
  private static String cleanText(String line) {	 
	// in case the line is completely useless
	if(line.startsWith("  ") || line.startsWith("{") || line.startsWith("!")){
		return "";
	}
		
	String cleanText = "";
	int start = 0;
	int begin = line.indexOf("{{", start);
	// Templates are not matched by nesting: in "{{a{{b}}c}}" the first "}}" closes the outer "{{",
	// so "c}}" remains. An unclosed "{{" leaves the rest of the line.
	while(begin != -1){
		int end = line.indexOf("}}",begin + 1);
		if(end == -1){
			break;
		}
		cleanText += line.substring(start, begin);
		start = end+2;
		begin = line.indexOf("{{", start);
	}

	cleanText += line.substring(start);		
	cleanText = removeTags(cleanText);
	// This is the second unescape of the same text, so an entity escaped twice, such as
	// "&amp;nbsp;", ends up as its character.
	cleanText = StringEscapeUtils.unescapeHtml(cleanText);
	return cleanText;
  }
    
 /**
  * Drops every character from a '<' through the next '>'. For example, "x<br/>y" becomes "xy", and
  * an unmatched '<' drops the rest of the string.
  */
 private static String removeTags(String s){	
  	String out = "";
  	boolean append = true;
  	for(int i = 0; i < s.length(); i++){
  		if(s.charAt(i) == '<') 
  			append = false;
  		if(append) 
  			out += s.charAt(i);
  		if(s.charAt(i) == '>') 
  			append = true;
  	}
  	return out;
 }
  
  /**
   * Parse worker: it takes sentences off the shared queue and stores each parse graph in the
   * shared map under the sentence's id.
   */
  private static class PThread extends Thread{
	  private TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree;
	  private BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue;
	  private MaltParserService parser;
	  
	  public PThread(TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree, BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue, MaltParserService parser){
		  this.sentenceId2parsedTree = sentenceId2parsedTree;
		  this.rawWordQueue = rawWordQueue;
		  this.parser = parser;
	  }
	  
	  /**
	   * poll does not block, so a worker stops as soon as the queue is empty. An exception ends
	   * only this worker; the sentence it failed on gets no tree and is skipped later.
	   */
	  @Override
	  public void run(){
		  try{
		    while(true){
		      Pair<Integer, List<Token>> rawWords = rawWordQueue.poll();
		      
		      if(rawWords == null){
		        break;
		      }
		      
		      Map<Pair<Integer, Integer>, String> parsedGraph = MaltParserWrapper.getParsedInfo(rawWords.second,parser);
		      // The Trove map is not synchronized, so all eight workers lock on it before writing.
		      synchronized(sentenceId2parsedTree){
		        sentenceId2parsedTree.put(rawWords.first, parsedGraph);
		      }
		    }
		  }catch(Exception e){
		    e.printStackTrace();
		  }
		    
	  }
  } 
  
  /**
   * Spans are [first, second) absolute token indices. Returns the pattern from the shortest parse
   * path between the spans, with suffix "::l" when pi starts first and "::r" otherwise, or null
   * when the spans are adjacent or overlapping or no usable path exists.
   */
  public static String[] getRelation(Pair<Integer, Integer> pi, Pair<Integer, Integer> pj, Map<Pair<Integer, Integer>, String> parsedGraph, int numTokens, int beginToken, Tokens allTokens, int limitPathLength){
	    //overlapping token spans yield no relation

	    int tokenLengthThreshold = 40;
	  
	    // The test includes second, so adjacent spans also give null: pi = (3,5) and pj = (5,7)
	    // match because 5 <= 5.
	    if(pi.first <= pj.first && pj.first <= pi.second){
	      return null;
	    }	
	    else if(pj.first <= pi.first && pi.first <= pj.second){
	      return null;
	    }
	    else{
	      String direction = "::";
	      direction += pi.first < pj.first ? "l" : "r";

	      // Groups, by the first index of each edge, the second indices of edges whose label ends
	      // in "obj"; this is used later to add object words as context.
	      TIntObjectHashMap<TIntHashSet> objectInfo = new TIntObjectHashMap<TIntHashSet>();
	      for(Pair<Integer, Integer> p : parsedGraph.keySet()){
	    	  String relation = parsedGraph.get(p);
	    	  if(relation.endsWith("obj")){
	    		  TIntHashSet set = objectInfo.get(p.first);
	    		  if(set == null){
	    			  set = new TIntHashSet();
	    			  objectInfo.put(p.first, set);
	    		  }
	    		  set.add(p.second);
	    	  }
	      }

	      int shortestDistance = Integer.MAX_VALUE;
	      int[] shortestPath = null;

	      // Tries every token pair across the two spans, with indices made sentence-relative, and
	      // keeps the path with the fewest nodes; on a tie, the first path found is kept.
	      if(direction.endsWith("l")){
	    	  for(int u = pi.first;u < pi.second;u++){
	    		  for(int v= pj.first;v < pj.second;v++){
	    			  int[] path = WikipediaParsedRelationExtractionV2.getBoundedShortestPath(parsedGraph,numTokens, u - beginToken, v - beginToken);
	    			  if(path != null && shortestDistance > path.length){
	    				  shortestDistance = path.length;
	    				  shortestPath = path;
	    			  }
	    		  }
	    	  }
	      }
	      else {
	    	  for(int u = pj.first;u < pj.second;u++){
	    		  for(int v = pi.first;v < pi.second;v++){
	    			  // In this branch only token pairs at most 40 positions apart are tried.
	    			  if(Math.abs(u - v) <= tokenLengthThreshold){
	    				  int[] path = WikipediaParsedRelationExtractionV2.getBoundedShortestPath(parsedGraph, numTokens, u - beginToken, v - beginToken);
	    				  if(path!= null && shortestDistance > path.length){
	    					  shortestDistance = path.length;
	    					  shortestPath = path;
	    				  }
	    			  }
	    		  }
	    	  }
	      }
	      
	      String relation = "";
	      
	      if(shortestPath!= null && shortestPath.length <= limitPathLength){
	    	  for(int t = 0;t < shortestPath.length - 1;t++){	    		  
	    		  // Walks each edge of the path, which may be stored in either key order, and adds
	    		  // up to three parts per edge: the text after the first ':' of the label, the
	    		  // next path token, and object context.
	    		  String rel = parsedGraph.get(new Pair<Integer, Integer>(shortestPath[t], shortestPath[t+1]));
	    		  int reversed = 0;
	    		  // The edge may be stored in the reverse order. reversed = 1 records that, and it
	    		  // changes which end counts as the verb below.
	    		  if(rel == null){
	    			  rel = parsedGraph.get(new Pair<Integer, Integer>(shortestPath[t+1], shortestPath[t]));
	    			  reversed = 1;
	    		  }
	    		  String additionalInfo = ""; 

	    		  String preposition = "";
	    		  int index = rel.indexOf(":");
	    		  if(index != -1) 
	    			  preposition = rel.substring(index+1);

	    		  boolean prev = true;
	    		  //append more context here
	       	      if(objectInfo.containsKey(shortestPath[t])){
	    			  TIntHashSet set = objectInfo.get(shortestPath[t]); 
	    			  
	    			  int verb = (reversed == 0) ? shortestPath[t] : shortestPath[t+1];	    			  
	    			  // For each object z of the path node other than the two edge ends that is
	    			  // attached to verb with an "obj" label, z is added as original::POS::lemma.
	    			  // A following IN or TO token is added too when it lies strictly between the
	    			  // two spans. An object before the edge's far end makes prev false, so the
	    			  // context is written before the edge text.
	    			  for(int z : set.toArray()){
	    				  if(z != shortestPath[t] && z != shortestPath[t+1]){
	    					  String tmpRel = parsedGraph.get(new Pair<Integer, Integer>(verb, z));
	    					  if(tmpRel!=null && tmpRel.endsWith("obj")){
	    						  if(z < shortestPath[t+1]) prev = false;
	    						  additionalInfo += allTokens.getToken(z+beginToken).getOriginal() + "::" +  allTokens.getToken(z+beginToken).getPOS() + "::" + allTokens.getToken(z+beginToken).getLemma() + " ";
	    						  //append additional preposition here
    					    	  if(z + beginToken + 1 < allTokens.size()){ 
    					    		  if((pi.second <= (z + 1 + beginToken) && (z + 1 + beginToken ) < pj.first) || (pj.second <= (z + 1 + beginToken) && (z + 1 + beginToken) < pi.first)){
    					    			  String posTag = allTokens.getToken(z+beginToken+1).getPOS();
    					    			  if(posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO")){
    					    				  additionalInfo += allTokens.getToken(z+beginToken+1).getOriginal() + "::" + allTokens.getToken(z+beginToken+1).getPOS() + "::" + allTokens.getToken(z+beginToken+1).getLemma() + " "; 
    					    			  }
    					    		  }
    					    	  }
	    					  }
	    				  }
	    				  else if(set.size() > 2 && !additionalInfo.equalsIgnoreCase("")){
	    					  // When the node has more than two objects, the first non-qualifying
	    					  // z met after context was collected adds "to::TO::to" and ends the
	    					  // scan.
	    					  additionalInfo += "to::TO::to ";
	    					  break;
	    				  }
	    				  
	    			  }
	    			  
	    			  if(additionalInfo.length() > 0){
	    				  additionalInfo = additionalInfo.substring(0, additionalInfo.length() - 1);
	    			  }
	    		  }	    		  
	    		  // Only interior path nodes add their own token; the last node is handled after
	    		  // the loop, and the first node never adds its own token.
	    		  String lema = t + 1 < shortestPath.length - 1 ? allTokens.getToken(shortestPath[t+1] + beginToken).getOriginal() + "::" + allTokens.getToken(shortestPath[t+1] + beginToken).getPOS() + "::" + allTokens.getToken(shortestPath[t + 1] + beginToken).getLemma() : "";	    		  
	    		  //append prepositions here
	    		  if(shortestPath[t + 1] + beginToken < allTokens.size() - 1){
		    		  // The token right after this path node is added when it is IN or TO, is not
		    		  // the next node on the path, and lies between the two spans.
		    		  int z = shortestPath[t+1];		    		  
		    		  String posTag = allTokens.getToken(z+beginToken+1).getPOS();
		    		  if(posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO")){
		    			  if(t + 1 < shortestPath.length - 1 && z + 1 != shortestPath[t+2]){
		    				  if((pi.second <= (z + 1 + beginToken) && (z + 1 + beginToken ) < pj.first) || (pj.second <= (z + 1 + beginToken) && (z + 1 + beginToken) < pi.first)){
		    					  lema += " " +allTokens.getToken(z+beginToken+1).getOriginal() + "::" + allTokens.getToken(z+beginToken+1).getPOS() + "::" + allTokens.getToken(z+beginToken+1).getLemma() + " ";	    				  	 
		    				  }
		    			  }
		    		  }
	    		  }
	    		  
	    		  if(prev){
	    			  relation += preposition + " " + lema + " " + additionalInfo + " ";
	    		  }
	    		  else{
	    			  relation += additionalInfo + " " + preposition + " " + lema + " ";
	    		  }	    		      		  
	    	  }
	    	  
	    	  // Joining parts leaves runs of spaces, which removespaces collapses; a relation that
	    	  // is still empty means no pattern.
	    	  relation = removespaces(relation);	    	  
	    	  
	    	  if(relation.equalsIgnoreCase("")){
	    		  return null;
	    	  }
	    	  
	    	  //append the last token and a following preposition
    		  if(DataStore.isEnglishWord(allTokens.getToken(shortestPath[shortestPath.length - 1] + beginToken).getLemma().toLowerCase())){
    			  // The path's last token is added only when DataStore.isEnglishWord accepts its
    			  // lowercase lemma, followed by a next-token IN or TO that lies between the
    			  // spans.
    			  relation += " " + allTokens.getToken(shortestPath[shortestPath.length - 1]+ beginToken).getOriginal() + "::" + allTokens.getToken(shortestPath[shortestPath.length - 1]+ beginToken).getPOS() + "::" + allTokens.getToken(shortestPath[shortestPath.length - 1]+ beginToken).getLemma();	    			 
    			  int z = shortestPath[shortestPath.length - 1];	    			  
    			  if((pi.second <= (z + 1 + beginToken) && (z + 1 + beginToken ) < pj.first) || (pj.second <= (z + 1 + beginToken) && (z + 1 + beginToken) < pi.first)){
    				  String posTag = allTokens.getToken(z+beginToken+1).getPOS();
    				  if(posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO")){
    					  relation += " " + allTokens.getToken(z+beginToken+1).getOriginal() + "::" + allTokens.getToken(z+beginToken+1).getPOS() + "::" + allTokens.getToken(z+beginToken+1).getLemma() + " ";
    				  }
    			  }
    		  }
    		  String[] words = relation.split(" ");
    		  // If the last two space-separated words are equal ignoring case, the last one is
    		  // dropped; this happens when the same preposition was added both as path context and
    		  // after the last token.
    		  if(words.length > 2 && words[words.length - 1].equalsIgnoreCase(words[words.length - 2])){
    			  relation = relation.substring(0, relation.length() - words[words.length - 1].length() - 1);
    		  }
    		  
	    	  return new String[]{relation+ direction};
	      }
	      
	      return null;
	    }	    
  }
    
  /**
   * Checks the token at v, just after the span [u, v), and the token at u - 1; out-of-range
   * positions are not tested.
   */
  public static boolean isFulfilNounPhrase(Map<Pair<Integer, Integer>, String> parsedGraph, int u, int v, Tokens tokens){
    //rejects a span followed by a capitalized word, a number, "'s" or "of", or preceded by a capitalized word
	int i = v;
	if(i < tokens.size()){
	    String token = tokens.getToken(i).getOriginal();
	    if(isUpperOrNumber(token) || token.equalsIgnoreCase("'s") || token.equalsIgnoreCase("of"))
	      return false;
    }
	
	i = u-1;
    if(i >= 0){
	    String token = tokens.getToken(i).getOriginal(); 
	    if(isUpperCase(token)) 
	      return false;
    }
    
    return true;
  }
 
  /**
   * Only ASCII A–Z counts as uppercase; an empty string throws StringIndexOutOfBoundsException.
   */
  private static boolean isUpperCase(String s){
	char ch = s.charAt(0);
  	return ch >= 'A' && ch <= 'Z';
  }
  
  private static boolean isUpperOrNumber(String s){
  	char ch = s.charAt(0);
  	return (ch >= 'A' && ch <= 'Z') || (ch >= '0'&& ch <='9');
  }

  /**
   * Collapses each run of spaces to one and then trims, so "  a   b " becomes "a b".
   */
  private static String removespaces(String relation) {
    String res = "";
    for(int i = 0;i < relation.length();){
      char ch = relation.charAt(i);
      int j = 1;
      if(ch == ' '){
        while(i + j< relation.length()){
          char nc = relation.charAt(i + j);
          if(nc != ' ') 
            break;
          j++;
        }
      }
      res += ch;
      i += j;
    }
    
    return res.trim();
  }
  
  /**
   * Breadth-first search over parse edges taken in both directions, limited to nodes whose index
   * lies between beginToken and endToken inclusive, so a path that would leave that interval is
   * not found. Returns the node indices from beginToken to endToken, or null when an index is out
   * of range, the nodes are unreachable, or the two indices are equal.
   */
  private static int[] getBoundedShortestPath(Map<Pair<Integer, Integer>, String> parsedGraph, int size,int beginToken, int endToken){
    if(beginToken < 0 || beginToken >= size) 
      return null;
    if(endToken < 0 || endToken >= size)
      return null;
   
    Queue<Integer> queue = new LinkedList<Integer>();
    queue.add(beginToken);
    
    TIntHashSet alreadyChecked = new TIntHashSet(); 
    alreadyChecked.add(beginToken);
    
    // trace holds each node's predecessor, with -1 meaning unvisited; len holds the node count of
    // the path from beginToken, so the result length is nodes, not edges.
    int[] trace = new int[size];
    int[] len = new int[size];
    
    for(int i = 0;i < trace.length;i++) 
      trace[i] = -1;
    
    len[beginToken] = 1;
    
    while(!queue.isEmpty()){
      int currentToken = queue.poll();

      if(currentToken == endToken) 
        break;
      for(int i = 0;i < size;i++){
        Pair<Integer, Integer> pair = new Pair<Integer, Integer>(currentToken, i);
        // The product is at most zero only when i lies between beginToken and endToken. For
        // example, with begin 2 and end 5, i = 7 gives (5)(2) > 0 and is skipped.
        if(parsedGraph.containsKey(pair) && !alreadyChecked.contains(i) && (i - beginToken)*(i - endToken) <= 0){
          queue.add(i);
          trace[i] = currentToken;
          len[i] = len[currentToken] + 1;
          alreadyChecked.add(i);
        }
        pair = new Pair<Integer, Integer>(i, currentToken);
        if(parsedGraph.containsKey(pair) && !alreadyChecked.contains(i) && (i - beginToken)*(i - endToken) <= 0){
          queue.add(i);
          trace[i] = currentToken;
          len[i] = len[currentToken] + 1;
          alreadyChecked.add(i);
        }	        
      }
    }
    
    // The start node keeps trace -1, so begin == end also returns null here.
    if(trace[endToken] == -1) return null;
    
    int[] res = new int[len[endToken]];
    int resCount = 0;
    
    int node = endToken;
    // Follows predecessors back from endToken into res, then reverses. For example, with edges
    // (2,4) and (5,4), searching from 2 to 5 gives [2, 4, 5].
    while(node != -1){
      res[resCount++] = node;
      node = trace[node]; 
    }
    
    int[] path = new int[res.length];
    for(int i = res.length - 1;i>= 0;i--){
      path[res.length - i - 1] = res[i];
    }
    
    return path;
  }
  
  /**
   * Returns the tokens at indices [beginToken, beginToken + numToken) of allTokens in order; the
   * Token objects themselves are put in the list.
   */
  public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens){
	    List<Token> labels = new ArrayList<Token>();
	    for(int i = 0;i < numToken;i++){
	      labels.add(allTokens.getToken(beginToken + i));
	    }
	    
	    return labels;
	  }
}
