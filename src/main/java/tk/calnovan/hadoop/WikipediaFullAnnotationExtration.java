/*
 * A map-only Hadoop job that turns Wikipedia article pages into tab-separated relation patterns
 * between entity mentions. setup loads lookup tables into static fields and loads a MaltParser
 * model before any map call runs. map keeps only articles whose title is in the gender table, then
 * hands the page to getAllPatterns. getAllPatterns strips wiki markup, marks frequent concept
 * nodes as [[UNKNOWN|name]] markers and splits the text into paragraphs. createFactorGraph then
 * cuts each paragraph into sentences and parses them, and getRelation turns dependency shortest
 * paths between mention spans into relation strings.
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
import tk.datastructure.Node;
import tk.datastructure.SimpleDocument;
import tk.calnovan.DataStore;
import tk.calnovan.wrapper.MaltParserWrapper;

/**
 * Runs as a Hadoop Tool; main hands the command line to run through ToolRunner.
 */
public class WikipediaFullAnnotationExtration extends Configured implements Tool{

	public static long timeout = 300000;//5 minutes
	/**
	 * Sentences with more tokens than this are still parsed, but createFactorGraph extracts no
	 * patterns from them.
	 */
	public static int lengthThreshold = 100;
	/**
	 * Holds one title per line with underscores replaced by spaces; it is filled in setup.
	 */
	private static Set<String> articles;
	/**
	 * Filled in setup. The non-possessive node shortcut checks a token's lowercased lemma against
	 * it before treating the token as a relation word.
	 */
	private static Set<String> englishWords;
	/**
	 * When this is still null, isStopword falls back to DataStore, so the static helpers also work
	 * outside a mapper.
	 */
	private static Set<String> stopWords;
	/**
	 * Maps an entity id with underscores to 1 for male and 0 for anything else; the value picks
	 * the pronoun createFactorGraph looks for.
	 */
	private static TObjectIntHashMap<String> entity2gender;
	/**
	 * Keys are titles with spaces and values are the underscore entity ids. map drops every page
	 * whose title is missing here.
	 */
	private static HashMap<String,String> title2entity;
	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";
	
	@SuppressWarnings("static-access")
	public int run(String[] args) throws Exception{
		
		Options options = new Options();
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("XML dump file");
		options.addOption(OptionBuilder.create(INPUT_OPTION));
		
		OptionBuilder.withArgName("path");
		OptionBuilder.hasArg();
		OptionBuilder.withDescription("output path");
		options.addOption(OptionBuilder.create(OUTPUT_OPTION));
		
		CommandLine cmdline;
		CommandLineParser parser = new GnuParser();
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Error parsing command line: " + exp.getMessage());
			return -1;
		}

		if (!cmdline.hasOption(INPUT_OPTION) || !cmdline.hasOption(OUTPUT_OPTION)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}
		
		
		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);
		
		@SuppressWarnings("deprecation")
		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaFullAnnotationExtration.class);
		
		// With no reducers, each pattern the mapper writes goes straight to the output files as a
		// key with an empty value.
		job.setNumReduceTasks(0);
		job.setMapperClass(MyMapper.class);
		
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
	
		// The input format yields one WikipediaPage per record, keyed by a LongWritable.
		job.setInputFormatClass(WikipediaPageInputFormat.class);
		
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		
		// waitForCompletion(true) blocks and prints progress. The JVM then exits with 0 on success
		// or 1 on failure, so the return below is not reached.
		System.exit(job.waitForCompletion(true)?0:1);
		return 0;
	}
	
	/**
	 * Each task gets its own instance. The parser field is set in setup and used by
	 * updateParsedInfo for every sentence.
	 */
	private static class MyMapper extends Mapper<LongWritable, WikipediaPage, Text, Text>{
    	private MaltParserService parser;
    	
		/**
		 * Fills the static tables shared by every mapper in the JVM. Any exception is printed and
		 * fails the task.
		 */
		public void setup(Context context) throws IOException {
			Path path = new Path("/user/hadoopuser/articles");
			articles = new HashSet<String>();
			try {

				//read all articles
				FileSystem filesystem = FileSystem.get(new Configuration());
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(filesystem.open(path)));
				String line;
				while((line = buffReader.readLine())!=null){
					articles.add(line.replaceAll("_"," "));
				}
				buffReader.close();
			
				//read all English words
				englishWords = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/hadoopuser/english_words"))));
				line = null;
				while((line = buffReader.readLine())!=null){
					englishWords.add(line);
				}
				buffReader.close();
				
				//read all stop words
				stopWords = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/hadoopuser/stopwords"))));
				line = null;
				while((line = buffReader.readLine())!=null){
					stopWords.add(line);
				}
				buffReader.close();
				
				
				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<String,String>();
				filesystem = FileSystem.get(new Configuration());
				// Only this table is decoded as UTF-8; the earlier readers use the platform
				// default charset.
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/hadoopuser/genderFacts")),"UTF-8"));
				line = null;
				while((line = buffReader.readLine())!=null){
					// Each line needs at least two tab-separated fields. The first field has one
					// wrapping character stripped from each end, so "<Some_Entity>" becomes
					// "Some_Entity".
					String[] fields = line.split("\t");
					// Only the exact text <male>, ignoring case, gives 1; every other value gives
					// 0.
					int gender = fields[1].equalsIgnoreCase("<male>")?1:0;
					String entity = fields[0].substring(1, fields[0].length()-1);
					entity2gender.put(entity,gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				}
				buffReader.close();
				
				
				// The model is copied into the task's working directory, the directory passed with
				// -w below, under the name the -c option refers to.
				InputStream inputStream = filesystem.open(new Path("/user/hadoopuser/malt-parser/engmalt.linear-1.7.mco")).getWrappedStream();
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
				
			}catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}
		}

		@Override
		public void map(LongWritable key, WikipediaPage wikiPage, Context context) throws IOException, InterruptedException {
			
			if(wikiPage.isArticle()){
				// Line breaks inside a title are collapsed to one space so the title can match a
				// title2entity key.
				String title = wikiPage.getTitle().replaceAll("[\\r\\n]+", " ");
				
				String page;
				try{
					page = wikiPage.getRawXML();
				}catch(Exception e){
					return;
				}
				
				if(!title2entity.containsKey(title))
					return;
				System.out.println("title: "+title);
				// The gender passed on is 1 or 0, found through the entity id that title2entity
				// returns for the title.
				for(String pattern : getAllPatterns(page, title,parser,entity2gender.get(title2entity.get(title)))){
					context.write(new Text(pattern), new Text());
				}
			}
		}
		
		/**
		 * Builds the clean text, picks frequent tokens as concepts, and rewrites each paragraph's
		 * concept nodes into [[UNKNOWN|name]] markers. It returns the shortcut patterns from node
		 * names together with createFactorGraph's patterns for each paragraph.
		 */
		private List<String> getAllPatterns(String html, String name, MaltParserService parser, int gender)
		{
			List<String> patterns = new ArrayList<String>();
			// A missing, empty or redirect text body gives an empty list.
			String text = FileLines.readBetween(html, "<text xml:space=\"preserve\">", "</text>");
			if(text== null || text.isEmpty() || text.startsWith("#REDIRECT [[")){
				return patterns;
			}
			
			// Find see also to remove
			int index = text.indexOf("==See also==");
			if(index != -1){
				text = text.substring(0, index);
			}
		
			//Find publications to remove
			index = text.indexOf("==Publications==");
			if(index != -1){
				text = text.substring(0, index);
			}
			
			// Unescaping first turns escaped entities such as &lt;ref&gt; into literal tags, which
			// removeRefTags and cleanText can then match.
			text = StringEscapeUtils.unescapeHtml(text);
			text = removeRefTags(text);
			text = removeNoiseLines(text);
				
			String cleantext = "";
			// removeLinks keeps only the display text of links. After this loop the only [[...]]
			// markup left comes from the markers added further down, which getAnnotations later
			// reads.
			for(String line : text.split("\n")){
				cleantext += removeLinks(cleanText(line)) + "\n";
			}
			
			//replace the first mention of the entity by the target
			int firstOff = cleantext.indexOf("'''");
			if(firstOff != -1){
				int end = cleantext.indexOf("'''", firstOff+1);
				if(end != -1)
					cleantext = cleantext.substring(0, firstOff)+name+cleantext.substring(end+3);
			}
			// Removing '' also reduces any later ''' to a single quote.
			cleantext = cleantext.replaceAll("''","");
			
			//divide text into many paragraphs
			List<String> paragraphs = new ArrayList<String>();
			String paragraph = "";
			int count = 0;
			// A heading line always starts a new paragraph, and so does the line after 21 lines
			// have been collected. No paragraph holds more than 21 lines. The first paragraph is
			// empty when the text opens with a heading.
			for(String line : cleantext.split("\n")){
				if(line.startsWith("==") || count > 20){
					paragraphs.add(paragraph);
					paragraph = line+"\n";
					count = 1;
				}else{
					paragraph += line + "\n";
					count += 1;
				}
			}
			paragraphs.add(paragraph);
			
			//generate for whole text
			Tokens allTokens = TokenizerManager.parse("tmpFile", cleantext, Tokenizer.type.pos, true); 
			Set<String> conceptsOfInterest = new HashSet<String>();
			TObjectIntHashMap<String> statistics = new TObjectIntHashMap<String>();
			
			// Counts exclude stopwords (checked lowercased), single-character tokens, and tokens
			// of up to 3 characters that do not start with A-Z.
			for(Token token : allTokens){
				String tok = token.getOriginal();
				if(isStopword(tok.toLowerCase()) || tok.length()==1)
					continue;
				if(tok.length()<=3 && !isUpperCase(tok))
					continue;
				if(statistics.containsKey(tok)){
					statistics.put(tok, statistics.get(tok)+1);
				}else
					statistics.put(tok, 1);
			}
			double rate = 0.03;
			String toks[] = new String[statistics.size()];
			int pos = 0;
			for(String keyword : statistics.keySet()){
				toks[pos++] = keyword;
			}
			// A selection-style swap sort orders tokens by descending count. Equal counts keep the
			// order of hash-set iteration.
			for(int i=0; i<toks.length; i++)
				for(int j=i+1; j<toks.length; j++){
					if(statistics.get(toks[i])<statistics.get(toks[j])){
						String tmp = toks[i];
						toks[i] = toks[j];
						toks[j] = tmp;
					}
				}
			// The top 3% is taken, rounded up: 100 tokens give 3, 50 give 2 (i < 1.5), and 10 give
			// 1.
			for(int i=0; i<toks.length*rate; i++){
				conceptsOfInterest.add(toks[i]);
			}
			// With fewer than two concepts, for example from 10 candidates, every candidate
			// becomes a concept.
			if(conceptsOfInterest.size()<2){
				for(int i=0;i<toks.length;i++)
					conceptsOfInterest.add(toks[i]);
			}
			
			// A node name is matched only when it equals one whole title word. For the title "Foo
			// Bar" the name "Bar" matches, but "Foo Bar" does not.
			Set<String> titleTokens = new HashSet<String>();
			for(String nameToken : name.split(" ")){
				titleTokens.add(nameToken);
			}
			
			//compute for each paragraph
			for(String para : paragraphs){
				String fullAnno = "";
				SimpleDocument document = new SimpleDocument(para);
				// Each node carries a name and one or more int[] spans into para, with the start
				// offset at [0] and the length at [1], as used below.
				List<Node> nodes = document.getKnowledgeGraph(conceptsOfInterest,Integer.MAX_VALUE);
				for(Node node : nodes){
					String nodeName = node.getNameNode();
					Tokens tokens = TokenizerManager.parse("tmpFile", nodeName, Tokenizer.type.pos, true); 
					
					// generate shortcut for possessive nodes like "A's brother B"
					if(nodeName.indexOf("'s ") != -1){
						int pivot = 0;
						for(int i=0; i<tokens.size();i++)
							if(tokens.getToken(i).getOriginal().equalsIgnoreCase("'s")){
								pivot = i;
								break;
							}
						if(pivot > 0){
							String leftMention = nodeName.substring(0, tokens.getToken(pivot-1).getEndIndex());
							if(titleTokens.contains(leftMention)){
								leftMention = name;
							}
							if(pivot+2 < tokens.size()){
								if(!isUpperCase(tokens.getToken(pivot+1).getOriginal()) && isUpperCase(tokens.getToken(pivot+2).getOriginal())){
									Token token = tokens.getToken(pivot+1);
									String rightMention = nodeName.substring(tokens.getToken(pivot+2).getBeginIndex());
									if(titleTokens.contains(rightMention)){
										rightMention = name;
									}
									// Fields are left mention, UNKNOWN, word::POS::lemma::l, right
									// mention, UNKNOWN, then title:::node text.
									patterns.add(leftMention + "\tUNKNOWN\t" + token.getOriginal()+ "::" + token.getPOS() + "::" + token.getLemma()+"::l" + "\t" + rightMention +
											"\tUNKNOWN\t" + name + ":::" + nodeName);
									// Renaming the node makes its markers name the person after
									// the relation word, not the whole phrase.
									node.setNameNode(rightMention);
								}
							}
						}
					}else{
						// generate shortcut for nodes like "Acme founder John Doe"
						int pivot = 0;
						// The pivot is the first lowercase non-stopword token followed by a
						// capitalized token whose lowercased lemma is an English word. A "co-"
						// prefix is stripped before that check. A pivot at token 0 is ignored.
						for(int i=0; i<tokens.size();i++)
							if(!isUpperCase(tokens.getToken(i).getOriginal()) && !isStopword(tokens.getToken(i).getOriginal()) && i+1 < tokens.size())
								if(isUpperCase(tokens.getToken(i+1).getOriginal())){
									String lemma = tokens.getToken(i).getLemma().toLowerCase();
									if(englishWords.contains(lemma)){
										pivot = i;
										break;
									}else if(lemma.startsWith("co-")){
										if(englishWords.contains(lemma.substring(3))){
											pivot = i;
											break;
										}
									}
								}
						if(pivot > 0){
							Token token = tokens.getToken(pivot);
							String leftMention = nodeName.substring(0, tokens.getToken(pivot-1).getEndIndex());
							if(titleTokens.contains(leftMention)){
								leftMention = name;
							}
							
							// pivot+1 always exists because the search required i+1 <
							// tokens.size().
							String rightMention = nodeName.substring(tokens.getToken(pivot+1).getBeginIndex());
							if(titleTokens.contains(rightMention)){
								rightMention =  name;
							}
							// The right side comes first and "of" is added. Names "A", "chairman",
							// "B C" yield the line B C, UNKNOWN, chairman::…::chairman
							// of::IN::of::l, A.
							patterns.add(rightMention + "\tUNKNOWN\t" + token.getOriginal()+ "::" + token.getPOS() + "::" + token.getLemma()+ " of::IN::of::l" + "\t" + leftMention +
									"\tUNKNOWN\t" + name + ":::" + nodeName);
							node.setNameNode(rightMention);
						}
					}
					
					// map a node naming part of the title to the target entity
					if(nodeName.equalsIgnoreCase(node.getNameNode()) && 
							titleTokens.contains(nodeName)){
						node.setNameNode(name);
					}
				}
				// int[] keys use identity equality, so two spans with equal numbers from different
				// nodes stay separate entries.
				Map<int[],String> info = new HashMap<int[],String>();
				List<int[]> allIndexes = new ArrayList<int[]>();
				for(Node node : nodes){
					for(int[] anno : node.getIndexes()){
						info.put(anno, node.getNameNode());
						allIndexes.add(anno);
					}
				}
				// Spans are sorted by start offset, with the longer span first when starts are
				// equal.
				for(int i=0; i<allIndexes.size();i++)
					for(int j=i+1; j<allIndexes.size(); j++){
						if(allIndexes.get(i)[0] > allIndexes.get(j)[0]){
							int[] tmp = allIndexes.get(i);
							allIndexes.set(i, allIndexes.get(j));
							allIndexes.set(j, tmp);
						}else if(allIndexes.get(i)[0] == allIndexes.get(j)[0] && allIndexes.get(i)[1] < allIndexes.get(j)[1]){
							int[] tmp = allIndexes.get(i);
							allIndexes.set(i, allIndexes.get(j));
							allIndexes.set(j, tmp);
						}
					}
				int begin = 0;
				for(int[] anno : allIndexes){
					int offset = anno[0];
					// A span that begins inside an already replaced span is dropped. With spans
					// (5,10) and (5,3), the second is skipped because 5 < 15.
					if(offset < begin)
						continue;
					// The display part of each marker is the possibly renamed node name.
					// getAnnotations reads it back as a mention whose ground truth is UNKNOWN.
					fullAnno += para.substring(begin,offset)+"[[UNKNOWN|"+info.get(anno)+"]]";
					begin = offset + anno[1];
				}
				fullAnno += para.substring(begin);
				
				patterns.addAll(createFactorGraph(fullAnno, name, gender));
			}
			
			return patterns;
		}

		/**
		 * Lines starting with list bullets, template braces, links, HTML comments or table pipes
		 * are dropped whole. Every line kept ends with "\n".
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for(String line : text.split("\n")){
				if(!line.startsWith("*") && !line.startsWith("{{") && !line.startsWith("}}")
						&& !line.startsWith("[[") && !line.startsWith("<!--") && !line.startsWith("|")
						&& !line.startsWith(" |")){
					res += line+"\n"; 
				}
			}
			return res;
		}

		/**
		 * Removes <ref .../> and <ref ...>...</ref> spans. For "a<ref>x</ref>b<ref n/>c" the first
		 * "/>" found lies past a "</ref>", so the paired form is cut first, and the result is
		 * "abc".
		 */
		private String removeRefTags(String text) {
			String res = "";
			int start = 0;
			while(true){
				int begin = text.indexOf("<ref", start);
				if(begin == -1)
					break;
				res += text.substring(start, begin);
				//check for extension
				int end = text.indexOf("/>", begin);
				if(end!= -1){
					String attText = text.substring(begin+1,end);
					// If no "</ref>" appears before the next "/>", the tag is self-closing and is
					// skipped through "/>".
					if(attText.indexOf("</ref>") == -1){
						start = end + 2;
						continue;
					}else{
						end = text.indexOf("</ref>", begin+1);
						start = end + 6;
						continue;
					}
				}
				end = text.indexOf("</ref>", begin+1);
				// A "<ref" with no "/>" or "</ref>" after it is kept, along with the rest of the
				// text.
				if(end == -1)
					return res + text.substring(begin);
				start = end + 6;
			}
			if(start < text.length())
				res += text.substring(start,text.length());
			return res;
		}
		
		/**
		 * Turns one marker-annotated paragraph into patterns. Sentences are cut, parsed and then
		 * searched for mention pairs, and for pairs of a mention with the target (title words or a
		 * gender pronoun). Each pattern has six tab-separated fields ending in title:::sentence.
		 */
		public List<String> createFactorGraph(String text, String name, int gender){
			String entity = name.replaceAll(" ", "_");	
			List<String> patterns = new ArrayList<String>();
			int limitPath = Integer.MAX_VALUE;
			List<String> sentences = new ArrayList<String>();
			TIntObjectHashMap<Map<Pair<Integer,Integer>,String>> sentenceId2parsedTree = new TIntObjectHashMap<Map<Pair<Integer,Integer>,String>>();
			TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
			TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
			TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();
			
			Pair<String,List<Name>> annotated = getAnnotations(text);
			String cleanText = annotated.first;
			List<Name> annotations = annotated.second;
			Mention centerMention = new Mention();
			centerMention.setCharOffset(-1);
			// Only the mention text of centerMention is used later. A qualifier is cut: "Foo Bar
			// (band)" gives "Foo Bar".
			String mentionStr = entity.replace("_", " ");
			int index = mentionStr.indexOf("(");
			if(index!=-1){
				mentionStr = mentionStr.substring(0, index);
			}
			mentionStr = mentionStr.trim();
			centerMention.setMention(mentionStr);
			centerMention.setGroundTruth(entity);
			
			
	
			// split into sentence
			Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText, Tokenizer.type.pos, true); 
			// A VBN not preceded by a token with lemma "be" is retagged VBD, so "was born" stays
			// VBN. These Token objects are the ones later passed to the parser.
			for(int i=1; i<allTokens.size(); i++){
				Token token = allTokens.getToken(i);
				if(token.getPOS().equalsIgnoreCase("VBN")){
					String lemma = allTokens.getToken(i-1).getLemma();
					if(!lemma.equalsIgnoreCase("be"))
						token.setPOS("VBD");
				}
			}
			
			// The Stanford splitter only supplies sentence sizes. Positions advance through
			// allTokens by each sentence's size, so both tokenizers must give the same token count
			// for the text.
			Reader reader = new StringReader(cleanText);
			DocumentPreprocessor dp = new DocumentPreprocessor(reader);  
			
			Iterator<List<HasWord>> it = dp.iterator(); 
			
			int tokenId = 0;
			int senId = 0;
			while(it.hasNext()){
				List<HasWord> senList = it.next();
				int beginToken = tokenId;
				// A line break between two tokens, followed by a token starting with A-Z, also
				// ends a sentence. A heading line directly above "He was" therefore becomes its
				// own sentence.
				for(int i=tokenId; i<tokenId+senList.size()-1; i++){
					String textInBetween = cleanText.substring(allTokens.getToken(i).getEndIndex(), allTokens.getToken(i+1).getBeginIndex());
					if(textInBetween.indexOf("\n")!=-1){
						char firstChar = allTokens.getToken(i+1).getOriginal().charAt(0);
						if('A'<=firstChar&&firstChar<='Z'){
							String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(i).getEndIndex());
							sentences.add(senText);
							sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
							sentenceId2beginToken.put(senId, beginToken);
							sentenceId2numTokens.put(senId, i+1-beginToken);
							
							List<Token> labels = getTokens(beginToken, i+1-beginToken, allTokens);
							updateParsedInfo(sentenceId2parsedTree, new Pair<Integer,List<Token>>(senId,labels));
							beginToken = i+1;
							senId ++;
						}
					}
				}
				// Whatever remains of the splitter's sentence after those cuts becomes the last
				// segment, with its own offset, token range and parse.
				String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(tokenId+senList.size()-1).getEndIndex());
				sentences.add(senText);
				sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
				sentenceId2beginToken.put(senId, beginToken);
				sentenceId2numTokens.put(senId, tokenId+senList.size()-beginToken);
				
				List<Token> labels = getTokens(beginToken, tokenId+senList.size()-beginToken, allTokens);
				updateParsedInfo(sentenceId2parsedTree, new Pair<Integer,List<Token>>(senId,labels));
				senId ++;
				tokenId += senList.size();
			}
			
			// nameId only moves forward, which works because getAnnotations emits names in text
			// order. alreadyChecked collects mention tokens across all sentences.
			int nameId = 0;
			TIntHashSet alreadyChecked = new TIntHashSet();
			for(senId= 0 ; senId < sentences.size(); senId ++){
					
				int beginToken = sentenceId2beginToken.get(senId);
				int numTokens =  sentenceId2numTokens.get(senId);
				
				// A sentence the parser failed on has no parse and is skipped like a long one.
				if(numTokens <= lengthThreshold && sentenceId2parsedTree.containsKey(senId)){
					String sentence = sentences.get(senId).replaceAll("\n", " ");
					Map<Pair<Integer,Integer>, String> parsedGraph = sentenceId2parsedTree.get(senId);
					int sentenceOffset = sentenceId2offset.get(senId);
					
					while (nameId < annotations.size() && annotations.get(nameId).getOffset() < sentenceOffset)
								nameId ++;
					int endNameId = nameId;
					// The window covers the annotations whose offset lies inside the sentence.
					// Replacing "\n" with a space keeps the length unchanged.
					while (endNameId < annotations.size() && annotations.get(endNameId).getOffset() < sentenceOffset+sentence.length())
								endNameId ++;
					
					TIntObjectHashMap<Pair<Integer,Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer,Integer>>();
					List<Mention> mentionList = new ArrayList<Mention>();
					for(int i=nameId; i<endNameId; i++){
						Mention mention = new Mention();
						mention.setMention(annotations.get(i).getName());
						mention.setCharOffset(annotations.get(i).getOffset());
						mention.setGroundTruth(annotations.get(i).getGroundTruth());
						
						mentionList.add(mention);
						// The span runs from the first token starting at or after the mention
						// offset up to the first token starting at or past its end. Tokens
						// beginning at 40, 44 and 48 with a mention at 40 of length 7 give a
						// two-token span.
						int firstToken;
						for(firstToken = beginToken; firstToken < allTokens.size() &&
								allTokens.getToken(firstToken).getBeginIndex() < mention.getCharOffset(); firstToken++);
						if(firstToken < allTokens.size()){
							int endToken;
							for(endToken = firstToken; 
								endToken < allTokens.size() && allTokens.getToken(endToken).getBeginIndex()
									< (mention.getCharOffset() + mention.getMention().length()); endToken++);
							mention2tokenBoundary.put(i, new Pair<Integer,Integer>(firstToken,endToken));
							for(int j=firstToken; j<endToken; j++)
								alreadyChecked.add(j);
						}
					}
					
					//check the mention2tokenBoundary 
					boolean noiseSentence = false;
					// If any mention in the window got no token span, the whole sentence yields no
					// patterns.
					for(int u=nameId; u<endNameId; u++)
						if(mention2tokenBoundary.get(u)==null){
							noiseSentence = true;
							break;
						}
					if(noiseSentence)
						continue;
					// Each pair is passed with the earlier span first. mentionList is indexed
					// relative to nameId.
					for(int i=nameId; i<endNameId;i++){
						Pair<Integer,Integer> pi =  mention2tokenBoundary.get(i);
						for(int j=i+1;j<endNameId;j++){
							Pair<Integer,Integer> pj =  mention2tokenBoundary.get(j);
								//first is left of second
								if(pi.first < pj.first){
									String[] relations = getRelation(pi, pj, parsedGraph,numTokens,beginToken,allTokens,limitPath);
									if(relations != null)
										for(String relation : relations){
											patterns.add(mentionList.get(i-nameId).getMention() + 
													"\t" + mentionList.get(i-nameId).getGroundTruth() + 
													"\t" + relation + 
													"\t" + mentionList.get(j-nameId).getMention() +
													"\t" + mentionList.get(j-nameId).getGroundTruth() +
													"\t" + name + ":::" + sentence);
										}
								}else{
									String[] relations = getRelation(pj, pi, parsedGraph,numTokens,beginToken,allTokens,limitPath);
									if(relations != null)
										for(String relation : relations){
											patterns.add(mentionList.get(j-nameId).getMention() + 
													"\t" + mentionList.get(j-nameId).getGroundTruth() + 
													"\t" + relation + 
													"\t" + mentionList.get(i-nameId).getMention() +
													"\t" + mentionList.get(i-nameId).getGroundTruth() +
													"\t" + name + ":::" + sentence);
										}
								}
						}
					}
						
					
					// The capitalized PTB tokens of the title, so "Foo Bar" gives {Foo, Bar}.
					Set<String> nameToks = new HashSet<String>();
					for (Word word : PTBTokenizer.factory().getTokenizer(new StringReader(centerMention.getMention())).tokenize()){
						if(isUpperCase(word.word())){
							nameToks.add(word.word());
						}
					}
			
					// equalsIgnoreCase makes both forms match any casing, so only the gender
					// choice matters.
					String pronounLower = gender==1?"he":"she";
					String pronounUpper = gender==1?"He":"She";
					
					// Tokens already covered by a mention are skipped, so the target is only
					// looked for outside marked spans.
					int i=beginToken;
					while(i<beginToken+numTokens){
						if(alreadyChecked.contains(i)){
							i++;
							continue;
						}
						Token word = allTokens.getToken(i);
						if(nameToks.contains(word.getOriginal())){
							int j=i+1;
							while(j<beginToken+numTokens && nameToks.contains(allTokens.getToken(j).getOriginal()))j++;
							
							// A run of title tokens counts as the target only when the tokens at
							// i-1 and j, just before and after it, are not capitalized.
							if(!(i>0 && isUpperCase(allTokens.getToken(i-1).getOriginal())) && !(j<beginToken+numTokens && isUpperCase(allTokens.getToken(j).getOriginal())) ){
								Pair<Integer,Integer> pair = new Pair<Integer,Integer>(i,j);
								for(int u=nameId; u<endNameId; u++)
								{
									Pair<Integer,Integer> pj =  mention2tokenBoundary.get(u);
									if(pair.first < pj.first){
										String[] relations = getRelation(pair,pj, parsedGraph,numTokens,beginToken,allTokens,limitPath);
										if(relations != null)
											for(String relation : relations){
												patterns.add(entity.replaceAll("_", " ") +
														"\t" + entity +
														"\t"+ relation + 
														"\t"+ mentionList.get(u-nameId).getMention() + 
														"\t"+ mentionList.get(u-nameId).getGroundTruth() +
														"\t"+ name + ":::" + sentence);
											}
									}else{
										String[] relations = getRelation(pj,pair, parsedGraph,numTokens,beginToken,allTokens,limitPath);
										if(relations != null)
											for(String relation : relations){
												patterns.add(mentionList.get(u-nameId).getMention() + 
														"\t" + mentionList.get(u-nameId).getGroundTruth() +
														"\t"+ relation +
														"\t"+ entity.replaceAll("_", " ") +
														"\t"+ entity +
														"\t"+ name + ":::" + sentence);
											}
									}
								}
							}
							// Jumping to j puts a run of title tokens through one round of
							// pairing, whether or not it passed the capitalization test.
							i=j;
							continue;
						}else if(word.getOriginal().equalsIgnoreCase(pronounLower) ||
								word.getOriginal().equalsIgnoreCase(pronounUpper)){
							// A pronoun is taken as a one-token target span.
							Pair<Integer,Integer> pair = new Pair<Integer,Integer>(i,i+1);
							for(int u=nameId; u<endNameId; u++)
							{
								Pair<Integer,Integer> pj =  mention2tokenBoundary.get(u);
								if(pair.first < pj.first){
									String[] relations = getRelation(pair,pj, parsedGraph,numTokens,beginToken,allTokens,limitPath);
									if(relations != null)
										for(String relation : relations){
											patterns.add(entity.replaceAll("_", " ") +
													"\t" + entity +
													"\t"+ relation + 
													"\t"+ mentionList.get(u-nameId).getMention() + 
													"\t"+ mentionList.get(u-nameId).getGroundTruth() +
													"\t"+ name + ":::" + sentence);
										}
								}else{
									String[] relations = getRelation(pj,pair, parsedGraph,numTokens,beginToken,allTokens,limitPath);
									if(relations != null)
										for(String relation : relations){
											patterns.add(mentionList.get(u-nameId).getMention() + 
													"\t" + mentionList.get(u-nameId).getGroundTruth() +
													"\t"+ relation +
													"\t"+ entity.replaceAll("_", " ") +
													"\t"+ entity +
													"\t"+ name + ":::" + sentence);
										}
								}
							}
						}
						i++;
					}
					
				} // end of sentence length check
				
				
			}//end of loop for sentence
			return patterns;
		}
		
		/**
		 * Strips each [[target|display]] or [[target]] to its display text and records a Name at
		 * that text's offset in the output. The ground truth is the target with spaces turned into
		 * underscores. "A [[X|Bee]] c" gives "A Bee c\n" and Name("Bee", 2).
		 */
		private Pair<String,List<Name>> getAnnotations(String cleantext)
		{
			int offset = 0;
			String text = "";
			List<Name> names = new ArrayList<Name>();
			for(String line : cleantext.split("\n")){
				int start = 0;
				int begin = line.indexOf("[[",start);
				while(begin != -1){
					int end = line.indexOf("]]", begin+1);
					// A "[[" with no closing "]]" stays in the text as it is, together with the
					// rest of the line.
					if(end == -1)
						break; 
					text += line.substring(start, begin); 
					offset = text.length();	
					
					String link = line.substring(begin+2,end);
					int pipeIndex = link.indexOf("|");
					if(pipeIndex == -1){
						text += link;
						Name name = new Name(link, offset);
						name.setGroundTruth(link.replaceAll(" ", "_"));
						names.add(name);
					}else{
						text += link.substring(pipeIndex+1);
						Name name = new Name(link.substring(pipeIndex+1), offset);
						name.setGroundTruth(link.substring(0, pipeIndex).replaceAll(" ", "_"));
						names.add(name);
					}
							
					start = end + 2;
					begin = line.indexOf("[[",start);
				}
				// Each line gets back its "\n", so offsets count from the start of the whole
				// paragraph, matching the token offsets of cleanText.
				text += line.substring(start)+"\n";
				offset = text.length();	
			}
			return new Pair<String,List<Name>>(text,names);
		}

		private void updateParsedInfo(TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree,
				Pair<Integer, List<Token>> rawWords) {
			if(rawWords==null)
				return;
			try
			{
				// Keys are token-index pairs local to the sentence, starting at 0, which is how
				// getRelation and getBoundedShortestPath read them.
				Map<Pair<Integer,Integer>,String> parsedGraph = MaltParserWrapper.getParsedInfo(rawWords.second, parser);
			
				sentenceId2parsedTree.put(rawWords.first, parsedGraph);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Lines starting with two spaces, "{" or "!" become empty. Elsewhere each {{ is closed by the
	 * first }} after it, so "a {{b}} c" becomes "a  c".
	 */
	private static String cleanText(String line) {
		if(line.startsWith("  ") || line.startsWith("{") || line.startsWith("!"))
			return "";
		String cleanText = "";
		int start = 0;
		int begin = line.indexOf("{{", start);
		while(begin != -1){
			int end = line.indexOf("}}", begin+1);
			if(end == -1)
				break; 
			cleanText += line.substring(start,begin);
			start = end + 2;
			begin = line.indexOf("{{", start);
		}
		cleanText += line.substring(start);
			
		//remove tags like HTML
		cleanText = removeTags(cleanText);
		// Unescaping again handles entities that were written doubly escaped in the source.
		return StringEscapeUtils.unescapeHtml(cleanText);
	}

	/**
	 * Remove links from the input text, keeping their display text.
	 */
	public static String removeLinks(String line){
		String text = "";
		int start = 0;
		int begin = line.indexOf("[[", start);
		while(begin != -1){
			int end = line.indexOf("]]", begin+1);
			if(end == -1)
				break; 
			text += line.substring(start, begin); 
			String link = line.substring(begin+2,end);
			int pipeIndex = link.indexOf("|");
			if(pipeIndex == -1){
				text += link;	
			}else{
				text += link.substring(pipeIndex+1);
			}
			start = end + 2;
			begin = line.indexOf("[[", start);
		}
		text += line.substring(start);	
		// Unpaired "]]" left after the link pass are removed; an unclosed "[[" stays.
		text = text.replaceAll("]]","");
		return text;
	}
	
	/**
	 * Drops everything from each '<' through the next '>', so "a<b>c" becomes "ac". An unclosed
	 * '<' drops the rest of the string.
	 */
	private static String removeTags(String s) {
		String out = "";
		boolean append = true;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '<')
				append = false;
			if (append)
				out += s.charAt(i);
			if (s.charAt(i) == '>')
				append = true;
		}
		return out;
	}
	
	public static void main(String[] args) throws Exception {
        Configuration conf = new Configuration();
        System.exit(ToolRunner.run(conf, new WikipediaFullAnnotationExtration(), args));
    }
	
	/**
	 * pi and pj are token spans [first, second) in allTokens. The relation is built from the
	 * shortest dependency path between any token of one span and any token of the other. It
	 * returns one relation string ending in ::l or ::r, or null.
	 */
	public static String[] getRelation(Pair<Integer,Integer> pi,Pair<Integer,Integer> pj, Map<Pair<Integer,Integer>, String> parsedGraph,
			int numTokens, int beginToken, Tokens allTokens, int limitPathLength){
		int tokenLengthThreshold = 40;
		// Overlapping or adjacent spans give null, because second is compared inclusively. (3,5)
		// and (5,6) return null.
		if( (pi.first <= pj.first && pj.first <= pi.second) || (pj.first <= pi.first && pi.first <= pj.second) )
			return null;
		String direction = "::";
		direction += pi.first < pj.first?"l":"r";
		
		// For every edge whose label ends in "obj", records the second key element under the first
		// one.
		TIntObjectHashMap<TIntHashSet> objectInfo = new TIntObjectHashMap<TIntHashSet>();
		for(Pair<Integer,Integer> p : parsedGraph.keySet()){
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
		
		if(direction.endsWith("l")){
			// Sentence-local indices are obtained by subtracting beginToken. Every token pair is
			// tried and the shortest path found is kept.
			for(int u=pi.first; u<pi.second;u++)
				for(int v=pj.first; v<pj.second;v++){
					int[] path = getBoundedShortestPath(parsedGraph,numTokens,u-beginToken,v-beginToken);
					if(path!=null)
						if(shortestDistance > path.length){
							shortestDistance = path.length;
							shortestPath = path;
						}
				}
		}else{
			for(int u=pj.first; u<pj.second;u++)
				for(int v=pi.first; v<pi.second;v++){
					// Only this branch skips token pairs more than 40 tokens apart.
					if(Math.abs(u-v)> tokenLengthThreshold)
						continue;
					int[] path = getBoundedShortestPath(parsedGraph,numTokens,u-beginToken,v-beginToken);
					if(path!=null)
						if(shortestDistance > path.length){
							shortestDistance = path.length;
							shortestPath = path;
						}
				}
		}
		String relation = "";
		if(shortestPath != null && shortestPath.length<=limitPathLength){
			for(int t=0;t<shortestPath.length-1;t++){
				String rel = parsedGraph.get(new Pair<Integer,Integer>(shortestPath[t],shortestPath[t+1]));
				boolean reversed = false;
				// The edge may be stored in the opposite orientation. reversed records that it was
				// found so, and that choice decides which end is taken as the verb.
				if(rel == null){
					reversed = true;
					rel = parsedGraph.get(new Pair<Integer,Integer>(shortestPath[t+1],shortestPath[t]));
				}
				String additionalInfo = "";
				String preposition = "";
				int index = rel.indexOf(":");
				if(index != -1){
					preposition = rel.substring(index+1);
				}
				// prev becomes false when an object of the verb lies before the next path node.
				// Object words then come before the preposition and lemma in this step's text.
				boolean prev = true;
				if(objectInfo.containsKey(shortestPath[t])){
					TIntHashSet set = objectInfo.get(shortestPath[t]);
					int verb = reversed?shortestPath[t+1]:shortestPath[t];
					for(int z:set.toArray()){
						if(z==shortestPath[t] || z==shortestPath[t+1]){
							// When an object is itself a neighbour on the path, "to::TO::to" is
							// appended once and the scan stops. This happens only if the set has
							// more than two members and some object text is already present.
							if(set.size()>2 && !additionalInfo.equalsIgnoreCase("")){
								additionalInfo +="to::TO::to ";
								break;
							}
							continue;
						}
						String tmpRel = parsedGraph.get(new Pair<Integer,Integer>(verb,z));
						
						if(tmpRel != null && tmpRel.endsWith("obj")){
							if( z<shortestPath[t+1])
								prev = false;
							//add the object and a following preposition
							additionalInfo += allTokens.getToken(z+beginToken).getOriginal()+"::" + allTokens.getToken(z+beginToken).getPOS()+"::"+allTokens.getToken(z+beginToken).getLemma()+ " ";
							// A following IN or TO token is added only when it lies strictly
							// between the two spans.
							if(z+beginToken+1 < allTokens.size() && ( (pi.second <= z+1+beginToken && z+1+beginToken <pj.first) || (pj.second <= z+1+beginToken && z+1+beginToken <pi.first))){
								String posTag = allTokens.getToken(z+beginToken+1).getPOS();
								if(posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO"))
									additionalInfo += allTokens.getToken(z+beginToken+1).getOriginal() +"::" + allTokens.getToken(z+beginToken+1).getPOS()+"::"+allTokens.getToken(z+beginToken+1).getLemma()+ " ";
							}
							
						}
						
					}
					if(additionalInfo.length()>0)
						additionalInfo = additionalInfo.substring(0, additionalInfo.length()-1);
				}
				
				// Only intermediate path nodes contribute their word. The last edge adds an empty
				// lemma, so endpoint tokens inside a mention are left out here.
				String lema = (t+1<shortestPath.length-1)?(allTokens.getToken(shortestPath[t+1]+beginToken).getOriginal()+ "::" + allTokens.getToken(shortestPath[t+1]+beginToken).getPOS()+"::"+allTokens.getToken(shortestPath[t+1]+beginToken).getLemma()):"";
				if(shortestPath[t+1]+beginToken < allTokens.size()-1){
					int z = shortestPath[t+1];
					String posTag = allTokens.getToken(z+beginToken+1).getPOS();
					if((posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO")) &&
							t+1 < shortestPath.length-1 && z+1 != shortestPath[t+2] &&
							( (pi.second <= z+1+beginToken && z+1+beginToken <pj.first) || 
							  (pj.second <= z+1+beginToken && z+1+beginToken <pi.first)))
						lema += " " + allTokens.getToken(z+beginToken+1).getOriginal() +"::" + allTokens.getToken(z+beginToken+1).getPOS()+"::"+allTokens.getToken(z+beginToken+1).getLemma()+ " ";
				}
				if(prev)
					relation += preposition + " " + lema + " " + additionalInfo + " ";
				else
					relation += additionalInfo + " " + preposition + " " + lema + " ";
			}
			// A path whose edges added no text, such as a single unlabeled edge, yields null.
			relation = removespaces(relation);
			if(relation.equalsIgnoreCase("")){
				return null;
			}
			// The final path node, which lies in the second span, is appended when its lemma is an
			// English word by DataStore. A following IN or TO between the spans is appended with
			// it.
			if(DataStore.isEnglishWord(allTokens.getToken(shortestPath[shortestPath.length-1]+beginToken).getLemma().toLowerCase())){
				relation += " " + allTokens.getToken(shortestPath[shortestPath.length-1]+beginToken).getOriginal()+ "::" + allTokens.getToken(shortestPath[shortestPath.length-1]+beginToken).getPOS()+"::"+allTokens.getToken(shortestPath[shortestPath.length-1]+beginToken).getLemma();
				int z = shortestPath[shortestPath.length-1];
				if( (pi.second <= z+1+beginToken && z+1+beginToken <pj.first) || (pj.second <= z+1+beginToken && z+1+beginToken <pi.first)){
					String posTag = allTokens.getToken(z+beginToken+1).getPOS();
					if(posTag.equalsIgnoreCase("IN") || posTag.equalsIgnoreCase("TO"))
						relation += " "+ allTokens.getToken(z+beginToken+1).getOriginal() +"::" + allTokens.getToken(z+beginToken+1).getPOS()+"::"+allTokens.getToken(z+beginToken+1).getLemma()+ " ";
				}
			}
			String[] words = relation.split(" ");
			// When a relation has more than two words, a last word equal to the one before it,
			// ignoring case, is dropped.
			if(words.length>2 && words[words.length-1].equalsIgnoreCase(words[words.length-2]))
				relation = relation.substring(0, relation.length()-words[words.length-1].length()-1);
			return new String[]{relation+direction};
		}else{
			return null;
		}
	}
	
	public static boolean isStopword(String word){
		if(stopWords == null)
			return DataStore.isStopWord(word);
		return stopWords.contains(word);
	}
	
	
	/**
	 * Returns false when the token at v is capitalized, a digit, "'s" or "of", or when the token
	 * before u is capitalized. An index outside the token list skips that check.
	 */
	public static boolean isFulfilNounPhrase(int u, int v, Tokens tokens){
		int i=v;
		//check phrase like "an AI professor", "AI technology company", "Ha Noi university"
		if(i<tokens.size()){
			String token = tokens.getToken(i).getOriginal();
			if(isUpperOrNumber(token)||token.equalsIgnoreCase("'s") || token.equalsIgnoreCase("of"))
				return false;
		}
		i=u-1;
		if(i>=0){
			String token = tokens.getToken(i).getOriginal();
			if(isUpperCase(token))
				return false;
		}
		return true;
	}
	
	/**
	 * Only ASCII A-Z counts, so a word starting with "É" is not uppercase. An empty string throws.
	 */
	private static boolean isUpperCase(String s){
		char ch = s.charAt(0);
		return (ch>='A' && ch<='Z');
	}
	
	private static boolean isUpperOrNumber(String s){
		char ch = s.charAt(0);
		return (ch>='A' && ch<='Z') || (ch>='0' && ch<='9');
	}
	

	/**
	 * Collapses each run of spaces to one and trims the ends, so "a   b " becomes "a b".
	 */
	private static String removespaces(String relation) {
		String res = "";
		for(int i=0; i<relation.length(); i++){
			char ch = relation.charAt(i);
			int j=1;
			if(ch == ' '){
				while(i+j<relation.length()){
					char nc = relation.charAt(i+j);
					if(nc != ' ')
						break;
					j++;
				}
			}
			res += ch;
			i+= j-1;
		}
		return res.trim();
	}
	
	//beginToken and endToken which refer to position 0 -> n-1
	private static int[] getBoundedShortestPath(Map<Pair<Integer,Integer>,String> parsedGraph, int size, int beginToken, int endToken){
		
		// Out-of-range indices give null. Equal begin and end also give null, since
		// trace[endToken] stays -1.
		if(beginToken<0 || beginToken >= size || endToken<0 || endToken >= size)
			return null;
		Queue<Integer> queue = new LinkedList<Integer>();
		queue.add(beginToken);
		
		TIntHashSet alreadyChecked = new TIntHashSet();
		alreadyChecked.add(beginToken);
		
		int[] trace = new int[size];
		int[] len = new int[size];
		for(int i=0;i<trace.length;i++)
			trace[i] = -1;
		len[beginToken] = 1;
		
		while(!queue.isEmpty()){
			int currentToken = queue.poll();
			if(currentToken == endToken)
				break;
			// Edges are followed in both key orientations. Only nodes between begin and end
			// inclusive are visited, because (i-begin)*(i-end) <= 0. With begin 2 and end 6, node
			// 7 gives 5*1 > 0 and is excluded.
			for(int i=0; i<size; i++){
				Pair<Integer,Integer> pair = new Pair<Integer,Integer>(currentToken,i);
				if(parsedGraph.containsKey(pair) && !alreadyChecked.contains(i) &&
						((i-beginToken)*(i-endToken))<=0){
					queue.add(i);
					trace[i] = currentToken;
					len[i] = len[currentToken] + 1;
					alreadyChecked.add(i);
				}
				pair = new Pair<Integer,Integer>(i,currentToken);
				if(parsedGraph.containsKey(pair) && !alreadyChecked.contains(i) &&
						((i-beginToken)*(i-endToken))<=0){
					queue.add(i);
					trace[i] = currentToken;
					len[i] = len[currentToken] + 1;
					alreadyChecked.add(i);
				}
			}
		}
		if(trace[endToken] == -1)
			return null;
		// len[endToken] counts the nodes on the path, beginToken included. Walking trace back
		// stops at beginToken, whose trace is -1, and the array is then reversed into path order.
		int[] res = new int[len[endToken]];
		int resCount = 0;
		int node = endToken;
		while(node != -1){
			res[resCount++] = node;
			node = trace[node];
		}
		int[] path = new int[res.length];
		for(int i=res.length-1; i>=0;i--)
			path[res.length-i-1] = res[i];
		return path;
	}
	
	/**
	 * Copies numToken consecutive tokens starting at beginToken. The caller keeps the range inside
	 * allTokens.
	 */
	public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens){
		List<Token> labels = new ArrayList<Token>();
		for(int i=0; i<numToken; i++)
			labels.add(allTokens.getToken(beginToken+i));
		return labels;
	}
}
