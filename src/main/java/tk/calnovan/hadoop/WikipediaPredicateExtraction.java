/*
 * Runs a Hadoop job that reads Wikipedia pages and counts verb-based relation patterns between
 * spans in each article's text; the spans are links, runs of the article subject's name, and
 * pronouns matching the subject's gender. run wires the job. MyMapper.setup loads word lists, the
 * gender table and the parser model into static fields, and the static helpers depend on them, so
 * setup must finish before map runs. map then runs a MyRun thread per article under a timeout.
 * MyRun strips wiki markup, records links, splits and parses sentences with eight PThread workers,
 * and collects patterns through getRelation, getVerbPredicate and getPredicate. IntSumReducer adds
 * up the 1s emitted per pattern.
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
import java.util.List;
import java.util.Map;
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
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.maltparser.MaltParserService;

import tk.datastructure.Mention;
import tk.datastructure.Name;
import tk.calnovan.wrapper.MaltParserWrapper;

/**
 * Tool entry point; its static fields are filled once per task in MyMapper.setup and then read by
 * every MyRun thread and static helper.
 */
public class WikipediaPredicateExtraction extends Configured implements Tool {

	/**
	 * Milliseconds that map waits for one page's MyRun before discarding it.
	 */
	public static long timeout = 300000;

	/**
	 * Sentences with more tokens than this are still parsed but are never searched for relations.
	 */
	public static int lengthThreshold = 100;
	/**
	 * One title per line from the articles file, with underscores turned into spaces.
	 */
	private static Set<String> articles;
	/**
	 * Lemma filter used by getPredicate; lookups use the lower-cased lemma.
	 */
	private static Set<String> englishWords;
	
	/**
	 * Preposition lemmas checked by getVerbPredicate and getPredicate.
	 */
	private static Set<String> prepositions;
	
	/**
	 * Entity key to gender: 1 when the fact reads <male>, else 0.
	 */
	private static TObjectIntHashMap<String> entity2gender;
	/**
	 * Title with spaces mapped to the underscore entity key; map only processes pages whose title
	 * is a key here.
	 */
	private static HashMap<String, String> title2entity;

	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";

	@Override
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

		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaPredicateExtraction.class);

		job.setMapperClass(MyMapper.class);
		// The mapper emits count 1 per pattern occurrence, so the reducer output is each pattern's
		// total frequency.
		job.setReducerClass(IntSumReducer.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(IntWritable.class);
		// Each map record is one WikipediaPage parsed from the XML dump.
		job.setInputFormatClass(WikipediaPageInputFormat.class);

		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		// Exits the JVM with 0 on job success or 1 on failure.
		System.exit(job.waitForCompletion(true) ? 0 : 1);

		return 0;
	}

	/**
	 * Turns each qualifying article into pattern counts, using one parser instance per mapper.
	 */
	private static class MyMapper extends Mapper<LongWritable, WikipediaPage, Text, IntWritable> {

		/**
		 * Shared by every MyRun of this mapper and by that run's eight PThread workers.
		 */
		private MaltParserService parser;

		/**
		 * Fills the static lookup tables used by MyRun and the static helpers. Any failure is
		 * printed and fails the task.
		 */
		public void setup(Context context) throws IOException {

			// Each lookup file is read line by line in turn; one open failure aborts setup with an
			// IOException.
			Path path = new Path("/user/wikiuser/articles");
			articles = new HashSet<String>();
			try {
				FileSystem filesystem = FileSystem.get(new Configuration());
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(filesystem.open(path)));
				String line;
				while ((line = buffReader.readLine()) != null) {
					articles.add(line.replaceAll("_", " "));
				}
				buffReader.close();

				englishWords = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/wikiuser/english_words"))));
				line = null;
				while ((line = buffReader.readLine()) != null) {
					englishWords.add(line);
				}
				buffReader.close();
				
				prepositions = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/wikiuser/prepositions"))));
				line = null;
				while ((line = buffReader.readLine()) != null) {
					prepositions.add(line);
				}
				buffReader.close();
				
				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<String, String>();

				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/wikiuser/genderFacts"))));
				line = null;
				while ((line = buffReader.readLine()) != null) {
					// Line format is "<entity>\t<gender>"; e.g. "<Foo_Bar>\t<male>" gives entity
					// "Foo_Bar", gender 1 and title key "Foo Bar".
					String[] fields = line.split("\t");
					int gender = fields[1].equalsIgnoreCase("<male>") ? 1 : 0;
					String entity = fields[0].substring(1, fields[0].length() - 1);
					entity2gender.put(entity, gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				}
				buffReader.close();

				// The model is copied into the task's working directory because the parser is
				// started with -w ./ and loads the model by name from there.
				InputStream inputStream = filesystem.open(new Path("/user/wikiuser/malt-parser/engmalt.linear-1.7.mco")).getWrappedStream();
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
			} catch (Exception e) {
				e.printStackTrace();
				throw new IOException(e);
			}

		}

		@Override
		public void map(LongWritable key, WikipediaPage p, Context context) throws IOException, InterruptedException {
			if (p.isArticle()) {
				// Line breaks in the title become spaces so it can match title2entity keys.
				String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
				String page;
				try {
					page = p.getRawXML();
				} catch (Exception e) {
					return;
				}
				MyRun run = null;
				if (title2entity.containsKey(title))
					run = new MyRun(page, title, parser, entity2gender.get(title2entity.get(title)));
				else
					return;
				Thread thread = new Thread(run);
				thread.start();
				try {
					// Waits at most timeout ms (300000 = 5 minutes). A page whose run has not
					// finished by then is interrupted and emits no pattern.
					thread.join(timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Patterns are read only from a finished thread; a timed-out page contributes
				// nothing.
				if (!thread.isAlive()) {
					for (String pattern : run.getPatterns()) {
						context.write(new Text(pattern), new IntWritable(1));
					}
				}

				// The interrupt makes the run's join in createFactorGraph throw, or stops its
				// sentence loop at the next check.
				if (thread.isAlive())
	                thread.interrupt();
			}

		}
	}

	/**
	 * Sums all counts for one pattern key.
	 */
	public static class IntSumReducer extends Reducer<Text, IntWritable, Text, IntWritable> {

		/**
		 * One object is reused across calls and reset before each write.
		 */
		private IntWritable result = new IntWritable();

		public void reduce(Text key, Iterable<IntWritable> values, Context context) throws IOException, InterruptedException {
			int sum = 0;
			for (IntWritable val : values) {
				sum += val.get();
			}
			result.set(sum);
			context.write(key, result);
		}
	}

	/**
	 * Processes one article: its raw XML, title and subject gender go in, and the pattern list
	 * comes out.
	 */
	public static final class MyRun implements Runnable {

		private String html;
		private String entity;
		private int gender;
		/**
		 * Duplicates are kept on purpose, since each occurrence becomes one emitted count.
		 */
		private List<String> patterns = new ArrayList<String>();
		private String name;
		private MaltParserService parser;

		public MyRun(String html, String name, MaltParserService parser, int gender) {
			this.html = html;
			this.name = name;
			// Underscore form of the title; used as the ground truth of the subject mention.
			this.entity = name.replaceAll(" ", "_");
			this.parser = parser;
			this.gender = gender;
		}

		@Override
		public void run() {
			// Only the wikitext inside the text element is used; missing, empty or redirect pages
			// yield no patterns.
			String text = FileLines.readBetween(html, "<text xml:space=\"preserve\">", "</text>");
			if (text == null || text == "" || text.startsWith("#REDIRECT [["))
				return;
			// Get the descriptive region of the Wikipedia page
			int index = text.indexOf("==See also==");
			// Keeps only the text before the first See also or Publications heading, so lists of
			// related pages and works are dropped.
			if (index != -1)
				text = text.substring(0, index);

			index = text.indexOf("==Publications==");
			if (index != -1)
				text = text.substring(0, index);

			// Convert the html to unicode text
			text = StringEscapeUtils.unescapeHtml(text);

			// Unescaping runs first so that escaped markup such as &lt;ref becomes literal tags,
			// which removeRefTags and later removeTags search for.
			text = removeRefTags(text);

			text = removeNoiseLines(text);

			// Each line is cleaned separately, which keeps line breaks for the sentence splitting
			// in createFactorGraph.
			String cleantext = "";
			for (String line : text.split("\n")) {
				cleantext += cleanText(line) + "\n";
			}
			createFactorGraph(cleantext);
		}

		/**
		 * Splits the cleaned text into sentences, parses them in parallel, then pairs link spans
		 * with each other and with subject-name or pronoun spans, adding each relation found to
		 * patterns.
		 */
		private void createFactorGraph(String text) {
			// Largest allowed gap, in tokens, between the start tokens of the two spans passed to
			// getRelation.
			int limitPath = 6;
			List<String> sentences = new ArrayList<String>();
			// All of these maps are keyed by sentence id, counted from 0 in text order.
			TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree = new TIntObjectHashMap<Map<Pair<Integer, Integer>, String>>();
			BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue = new LinkedBlockingQueue<Pair<Integer, List<Token>>>();
			TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
			TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
			TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();

			// cleanText has link markup replaced by its visible text, and each Name offset points
			// into cleanText.
			Pair<String, List<Name>> annotated = getAnnotations(text);
			String cleanText = annotated.first;
			List<Name> annotations = annotated.second;

			// Stands for the page subject; the parenthesised part of the title is dropped, so "Foo
			// (band)" gives mention "Foo".
			Mention centerMention = new Mention();
			centerMention.setCharOffset(-1);

			String mentionStr = entity.replace("_", " ");
			int index = mentionStr.indexOf("(");
			if (index != -1) {
				mentionStr = mentionStr.substring(0, index);
			}
			mentionStr = mentionStr.trim();

			centerMention.setMention(mentionStr);
			centerMention.setGroundTruth(entity);

			// allTokens uses global indices over cleanText. The two tokenizers must produce the
			// same token count, because tokenId walks allTokens by adding each
			// DocumentPreprocessor sentence size.
			Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText, Tokenizer.type.pos, true);

			Reader reader = new StringReader(cleanText);

			DocumentPreprocessor dp = new DocumentPreprocessor(reader);

			Iterator<List<HasWord>> it = dp.iterator();
			int tokenId = 0;
			int senId = 0;
			while (it.hasNext()) {
				List<HasWord> senList = it.next();
				int beginToken = tokenId;
				// Splits a sentence again where the gap between two tokens holds a newline and the
				// next token starts with A-Z. E.g. a 10-token sentence at token 20 with such a
				// break before token 24 yields tokens 20-23 and then 24-29.
				for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
					String textInBetween = cleanText.substring(allTokens.getToken(i).getEndIndex(), allTokens.getToken(i + 1).getBeginIndex());
					// if there is a line break, divide into new sentences
					if (textInBetween.indexOf("\n") != -1) {
						char firstChar = allTokens.getToken(i + 1).getOriginal().charAt(0);
						if (('A' <= firstChar && firstChar <= 'Z')) {
							String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(i).getEndIndex());
							sentences.add(senText);
							sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
							sentenceId2beginToken.put(senId, beginToken);
							sentenceId2numTokens.put(senId, i + 1 - beginToken);
							List<Token> labels = getTokens(beginToken, i + 1 - beginToken, allTokens);
							rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));
							beginToken = i + 1;
							senId += 1;
						}
					}
				}

				// The rest of the sentence, from the last split point to its final token.
				String senText = cleanText.substring(allTokens.getToken(beginToken).getBeginIndex(), allTokens.getToken(tokenId + senList.size() - 1).getEndIndex());
				sentences.add(senText);
				sentenceId2offset.put(senId, allTokens.getToken(beginToken).getBeginIndex());
				sentenceId2beginToken.put(senId, beginToken);
				sentenceId2numTokens.put(senId, tokenId + senList.size() - beginToken);
				List<Token> labels = getTokens(beginToken, tokenId + senList.size() - beginToken, allTokens);
				rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));
				senId += 1;
				tokenId += senList.size();
			}

			// The queue is filled completely before any worker starts, so an empty poll means all
			// sentences have been taken, or dropped when this run is interrupted.
			List<Thread> threads = new ArrayList<Thread>();
			// Eight workers share the queue and the result map; a sentence whose parse threw has
			// no entry and is skipped below.
			int numThreads = 8;
			for (int i = 0; i < numThreads; i++) {
				threads.add(new PThread(sentenceId2parsedTree, rawWordQueue, parser));
			}

			for (Thread thread : threads) {
				thread.start();
			}

			try {
				for (Thread thread : threads) {
					thread.join();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Interrupted on the mapper's timeout: the workers take no more sentences.
				rawWordQueue.clear();
				return;
			}

			// nameId only moves forward, which works because sentence offsets increase with senId
			// and annotations are in text order.
			int nameId = 0;
			// Token indices already covered by links; the name and pronoun scan below skips them.
			TIntHashSet alreadyChecked = new TIntHashSet();
			// Sentences longer than lengthThreshold tokens, and those the parser failed on, are
			// skipped. nameId still advances past their links by offset on the next sentence.
			for (senId = 0; senId < sentences.size(); senId++) {
				if (Thread.currentThread().isInterrupted())
					return;
				int beginToken = sentenceId2beginToken.get(senId);
				int numTokens = sentenceId2numTokens.get(senId);
				if (numTokens <= lengthThreshold && sentenceId2parsedTree.containsKey(senId)) {
					String sentence = sentences.get(senId);
					Map<Pair<Integer, Integer>, String> parsedGraph = sentenceId2parsedTree.get(senId);
					int sentenceOffset = sentenceId2offset.get(senId);

					while (nameId < annotations.size() && annotations.get(nameId).getOffset() < sentenceOffset) {
						nameId++;
					}

					// Annotations nameId to endNameId (exclusive) are the links that start inside
					// this sentence.
					int endNameId = nameId;
					while (endNameId < annotations.size() && annotations.get(endNameId).getOffset() < sentenceOffset + sentence.length()) {
						endNameId++;
					}

					TIntObjectHashMap<Pair<Integer, Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer, Integer>>();
					List<Mention> mentionList = new ArrayList<Mention>();
					for (int i = nameId; i < endNameId; i++) {
						Mention mention = new Mention();
						mention.setMention(annotations.get(i).getName());
						mention.setCharOffset(annotations.get(i).getOffset());
						mention.setGroundTruth(annotations.get(i).getGroundTruth());

						mentionList.add(mention);

						// The span runs from the first token starting at or after the link offset
						// up to, not including, the first token starting at or past the link end.
						// E.g. "New York" at offset 100 with tokens at 100, 104 and 109 gives a
						// two-token span.
						int firstToken = beginToken;
						while (allTokens.getToken(firstToken).getBeginIndex() < mention.getCharOffset()) {
							firstToken += 1;
						}

						int endToken = firstToken;
						while (endToken < allTokens.size() && allTokens.getToken(endToken).getBeginIndex() < mention.getCharOffset() + mention.getMention().length()) {
							endToken += 1;
						}

						mention2tokenBoundary.put(i, new Pair<Integer, Integer>(firstToken, endToken));
						for (int j = firstToken; j < endToken; j++) {
							alreadyChecked.add(j);
						}
					}

					// Every unordered pair of links in the sentence, with the span that starts
					// earlier passed first.
					for (int i = nameId; i < endNameId; i++) {
						Pair<Integer, Integer> pi = mention2tokenBoundary.get(i);
						for (int j = i + 1; j < endNameId; j++) {
							Pair<Integer, Integer> pj = mention2tokenBoundary.get(j);
							if (pi.first < pj.first) {								
								String[] relations = getRelation(pi, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if (relations != null) {
									for (String r : relations) {
										patterns.add(r);
									}
								}
							} else {								
								String[] relations = getRelation(pj, pi, parsedGraph, numTokens, beginToken, allTokens, limitPath);
								if (relations != null) {
									for (String r : relations) {
										patterns.add(r);
									}
								}
							}
						}
					}

					// Only capitalized tokens of the subject's name count; "Foo Bar" gives {"Foo",
					// "Bar"}.
					Set<String> nameToks = new HashSet<String>();
					for (Word word : PTBTokenizer.factory().getTokenizer(new StringReader(centerMention.getMention())).tokenize()) {
						if (isUpperCase(word.word())) {
							nameToks.add(word.word());
						}
					}
					// Gender 1 selects he; any other value selects she.
					String pronounLower = gender == 1 ? "he" : "she";
					String pronounUpper = gender == 1 ? "He" : "She";
					int i = beginToken;
					while (i < beginToken + numTokens) {
						if (alreadyChecked.contains(i)) {
							i++;
							continue;
						}
						Token word = allTokens.getToken(i);
						// A maximal run of name tokens [i, j) forms one span and is paired with
						// every link in the sentence.
						if (nameToks.contains(word.getOriginal())) {
							int j = i + 1;
							while (j < beginToken + numTokens && nameToks.contains(allTokens.getToken(j).getOriginal())) {
								j++;
							}

							// A run of name tokens next to another capitalized token is taken as part
							// of a different name and skipped. The i > 0 check allows the neighbour
							// to lie in the previous sentence.
							if ((i > 0 && isUpperCase(allTokens.getToken(i - 1).getOriginal())) || (j < beginToken + numTokens && isUpperCase(allTokens.getToken(j).getOriginal()))) {
								i = j;
								continue;
							}

							Pair<Integer, Integer> pair = new Pair<Integer, Integer>(i, j);
							for (int u = nameId; u < endNameId; u++) {
								Pair<Integer, Integer> pj = mention2tokenBoundary.get(u);
								if (pair.first < pj.first) {
									String[] relations = getRelation(pair, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
									if (relations != null) {
										for (String r : relations) {
											patterns.add(r);
										}
									}
								} else {
									String[] relations = getRelation(pj, pair, parsedGraph, numTokens, beginToken, allTokens, limitPath);
									if (relations != null) {
										for (String r : relations) {
											patterns.add(r);
										}
									}
								}
							}
							i = j;
							continue;
						} else if (word.getOriginal().equalsIgnoreCase(pronounLower) || word.getOriginal().equalsIgnoreCase(pronounUpper)) {
							Pair<Integer, Integer> pair = new Pair<Integer, Integer>(i, i + 1);
							for (int u = nameId; u < endNameId; u++) {
								Pair<Integer, Integer> pj = mention2tokenBoundary.get(u);
								if (pair.first < pj.first) {
									String[] relations = getRelation(pair, pj, parsedGraph, numTokens, beginToken, allTokens, limitPath);
									if (relations != null) {
										for (String r : relations) {
											patterns.add(r);
										}
									}
								} else {
									String[] relations = getRelation(pj, pair, parsedGraph, numTokens, beginToken, allTokens, limitPath);
									if (relations != null) {
										for (String r : relations) {
											patterns.add(r);
										}
									}
								}
							}
						}
						i++;
					}
				}
			}
		}

		/**
		 * Walks each line, replacing [[target|label]] with label and [[target]] with target.
		 * Offsets count from the start of the whole output. E.g. "born in [[A B|C]] here" gives
		 * "born in C here" and Name("C", 8) with ground truth "A_B". An unclosed [[ leaves the
		 * rest of the line unchanged.
		 */
		private Pair<String, List<Name>> getAnnotations(String cleantext) {
			int offset = 0;

			String text = "";
			List<Name> names = new ArrayList<Name>();
			for (String line : cleantext.split("\n")) {
				int start = 0;
				int begin, end;
				begin = line.indexOf("[[", start);
				while (begin != -1) {
					end = line.indexOf("]]", begin + 1);
					if (end == -1) {
						break;
					}
					text += line.substring(start, begin);
					offset = text.length();
					String link = line.substring(begin + 2, end);

					int pipeIndex = link.indexOf("|");
					if (pipeIndex == -1) {
						text += link;						
						Name name = new Name(link, offset);
						name.setGroundTruth(link.replaceAll(" ", "_"));
						names.add(name);
					} else {
						text += link.substring(pipeIndex + 1);
						Name name = new Name(link.substring(pipeIndex + 1), offset);						
						name.setGroundTruth(link.substring(0, pipeIndex).replaceAll(" ", "_"));
						names.add(name);
					}
					start = end + 2;
					begin = line.indexOf("[[", start);
				}
				text += line.substring(start) + "\n";
				offset = text.length();
			}
			return new Pair<String, List<Name>>(text, names);
		}

		/**
		 * Drops lines starting with list bullets, template braces, links, comments or table pipes,
		 * and keeps every other line with its newline.
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for (String line : text.split("\n")) {
				if (line.startsWith("*") || line.startsWith("{{") || line.startsWith("}}") || line.startsWith("[[") || line.startsWith("<!--") || line.startsWith("|") || line.startsWith(" |"))
					continue;
				res += line + "\n";
			}
			return res;
		}

		/**
		 * For each "<ref", text is dropped up to "/>" if no "</ref>" lies between them, or
		 * otherwise up to "</ref>". If neither is found, the rest is kept unchanged. E.g. "a<ref
		 * n=x/>b<ref>c</ref>d" gives "abd".
		 */
		private String removeRefTags(String text) {
			String res = "";
			int start = 0;
			int begin = text.indexOf("<ref", start);
			int end;
			while (begin != -1) {
				res += text.substring(start, begin);
				end = text.indexOf("/>", begin);
				if (end != -1) {
					String attText = text.substring(begin + 1, end);
					if (attText.indexOf("</ref>") == -1) {
						start = end + 2;
						begin = text.indexOf("<ref", start);
						continue;
					} else {
						end = text.indexOf("</ref>", begin + 1);
						start = end + 6;
						begin = text.indexOf("<ref", start);
					}
				} else {
					end = text.indexOf("</ref>", begin + 1);
					if (end == -1) {
						return res + text.substring(begin);
					}
					start = end + 6;
					begin = text.indexOf("<ref", start);
				}
			}
			if (start < text.length()) {
				res += text.substring(start, text.length());
			}
			return res;
		}

		/**
		 * Read by map only after the thread has finished.
		 */
		public List<String> getPatterns() {
			return patterns;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Drops lines starting with two spaces, "{" or "!". Otherwise each "{{" is removed through the
	 * first following "}}", so nesting leaves residue: "a{{x{{y}}z}}b" gives "az}}b". Tags are
	 * then stripped and entities unescaped.
	 */
	private static String cleanText(String line) {

		// skip table rows
		if (line.startsWith("  ") || line.startsWith("{") || line.startsWith("!")) {
			return "";
		}

		String cleanText = "";
		int begin, end;
		int start = 0;
		begin = line.indexOf("{{", start);
		while (begin != -1) {
			end = line.indexOf("}}", begin + 1);
			if (end == -1) {
				break;
			}
			cleanText += line.substring(start, begin);
			start = end + 2;
			begin = line.indexOf("{{", start);
		}
		cleanText += line.substring(start);

		cleanText = removeTags(cleanText);
		return StringEscapeUtils.unescapeHtml(cleanText);
	}

	/**
	 * Drops everything from each '<' through the next '>', so "a<b>c" gives "ac"; an unmatched '<'
	 * drops the rest of the string.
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

	/**
	 * ToolRunner applies generic Hadoop options to conf before calling run.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaPredicateExtraction(), args));
	}

	/**
	 * Worker that polls sentences until the queue is empty and stores each parse. An exception
	 * ends only this worker; the others keep draining the queue.
	 */
	private static class PThread extends Thread {
		private TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree;
		private BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue;
		private MaltParserService parser;

		public PThread(TIntObjectHashMap<Map<Pair<Integer, Integer>, String>> sentenceId2parsedTree, BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue, MaltParserService parser) {
			this.sentenceId2parsedTree = sentenceId2parsedTree;
			this.rawWordQueue = rawWordQueue;
			this.parser = parser;
		}

		@Override
		public void run() {

			try {
				while (true) {
					Pair<Integer, List<Token>> rawWords = rawWordQueue.poll();
					if (rawWords == null) {
						break;
					}
					// The result is keyed by pairs of sentence-relative token positions, with
					// labels such as prt and prep as read by getVerbPredicate.
					Map<Pair<Integer, Integer>, String> parsedGraph = MaltParserWrapper.getParsedInfo(rawWords.second, parser);
					// Eight workers write to the same Trove map, which has no locking of its own.
					synchronized (sentenceId2parsedTree) {
						sentenceId2parsedTree.put(rawWords.first, parsedGraph);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Spans are [first, second) in global token indices. Returns null when the spans overlap or
	 * touch, when either is not a whole noun phrase, when the starts are more than limitPathLength
	 * tokens apart, or when no usable verb predicate is found. E.g. spans (3,5) and (9,11) with
	 * limit 6 pass the distance check, and tokens 5-8 are searched for the first verb.
	 */
	public static String[] getRelation(Pair<Integer, Integer> pi, Pair<Integer, Integer> pj, Map<Pair<Integer, Integer>, String> parsedGraph, int numTokens, int beginToken, Tokens allTokens, int limitPathLength) {
		
		// remove cases such as: [Joseph] Pulitzer became nearly blind
		if (pi.first <= pj.first && pj.first <= pi.second) {
			return null;
		}
		// remove cases such as: [Trinity College Dublin] (or) the French department for military research EADS
		if (pj.first <= pi.first && pi.first <= pj.second) {
			return null;
		}

		if (isFulfilNounPhrase(parsedGraph, pi.first, pi.second, allTokens) && isFulfilNounPhrase(parsedGraph, pj.first, pj.second, allTokens)) {
			String relation = "";
			if (pi.first <= pj.first) {
				// Check for the longest considered path
				if (pj.first - pi.first > limitPathLength) {
					return null;
				}

				int i = pi.second;
				while (i < pj.first) {
					Token token = allTokens.getToken(i);
					// just find for the first verb
					if (!token.getPOS().toLowerCase().startsWith("v")) {
						i++;
						continue;
					}

					// For a form of be followed by another verb, that verb is the predicate: an
					// -ing form uses its lemma, and other forms use lemma::surface form.
					if (token.getLemma().equalsIgnoreCase("be")) {
						if (i + 1 < pj.first) {
							Token nextToken = allTokens.getToken(i + 1);
							if (nextToken.getPOS().toLowerCase().startsWith("v")) {
								if (nextToken.getOriginal().endsWith("ing")) {
									relation = getVerbPredicate(nextToken.getLemma(), i + 1, pj, beginToken, allTokens, parsedGraph);
								} else {
									String verb = nextToken.getLemma() + "::" + nextToken.getOriginal();
									relation = getVerbPredicate(verb, i + 1, pj, beginToken, allTokens, parsedGraph);
								}
							} else {
								relation = getVerbPredicate("be", i, pj, beginToken, allTokens, parsedGraph);
							}
						} else {
							relation = getVerbPredicate("be", i, pj, beginToken, allTokens, parsedGraph);
						}
					} else if (token.getPOS().equalsIgnoreCase("VBN")) {
						relation = getVerbPredicate(token.getLemma() + "::" + token.getOriginal(), i, pj, beginToken, allTokens, parsedGraph);
					} else {
						relation = getVerbPredicate(token.getLemma(), i, pj, beginToken, allTokens, parsedGraph);
					}
					break;
				}
				// Rejects an empty relation (no verb, or a noun with no following preposition) and
				// any relation built from a null noun in getPredicate.
				if (relation.length() < 2 || relation.indexOf("null") != -1)
					return null;

				// Runs of spaces are collapsed and the result lower-cased, so that counts merge
				// across case.
				relation = removespaces(relation);
				return new String[] { relation.toLowerCase() };
			} else {
				return getRelation(pj, pi, parsedGraph, numTokens, beginToken, allTokens, limitPathLength);
			}
		}
		return null;
	}

	/**
	 * When the parser labels the verb and the next token prt, the particle is joined with "$" and
	 * getPredicate continues after it; an empty string results if that particle sits right before
	 * pj. Two prepositions in a row give verb$p1_p2. Otherwise getPredicate works from the verb
	 * itself.
	 */
	private static String getVerbPredicate(String verb, int start, Pair<Integer, Integer> pj, int beginToken, Tokens allTokens, Map<Pair<Integer, Integer>, String> parsedGraph) {
		String rel = parsedGraph.get(new Pair<Integer, Integer>(start - beginToken, start + 1 - beginToken));
		if (rel != null && rel.equalsIgnoreCase("prt")) {
			if (start + 1 < pj.first)
				return getPredicate(verb + "$" + allTokens.getToken(start + 1).getLemma(), start, start + 1, pj, beginToken, allTokens, parsedGraph);
			return "";
		} else if (start + 2 < pj.first && prepositions.contains(allTokens.getToken(start + 1).getLemma()) && prepositions.contains(allTokens.getToken(start + 2).getLemma())){
			return verb + "$" + allTokens.getToken(start + 1).getLemma() + "_" + allTokens.getToken(start + 2).getLemma();
		} else {
			return getPredicate(verb, start, start, pj, beginToken, allTokens, parsedGraph);
		}
	}

	/**
	 * A prep label between verb and next token gives verb_prep. Otherwise it returns
	 * verb_noun_prep for the first dictionary noun before pj that a preposition follows, such as
	 * become_president_of. If no noun is seen, it returns verb_ plus the last dictionary noun in
	 * pj before any preposition, and that noun may be null.
	 */
	private static String getPredicate(String verb, int verbPos, int start, Pair<Integer, Integer> pj, int beginToken, Tokens allTokens, Map<Pair<Integer, Integer>, String> parsedGraph) {
		String rel = parsedGraph.get(new Pair<Integer, Integer>(verbPos - beginToken, start + 1 - beginToken));
		if (rel != null && rel.equalsIgnoreCase("prep")) {
			return verb + "_" + allTokens.getToken(start + 1).getLemma();
		} else {
			String relation = "";
			boolean haveNoun = false;
			int i = start;
			i++;
			while (i < pj.first) {
				Token token = allTokens.getToken(i);
				String pos = token.getPOS().toLowerCase();

				if ((pos.startsWith("n")) && englishWords.contains(token.getLemma().toLowerCase())) {
					haveNoun = true;
					if (i + 1 < pj.first && prepositions.contains(allTokens.getToken(i + 1).getLemma().toLowerCase())) {
						relation = verb + "_" + token.getLemma() + "_" + allTokens.getToken(i + 1).getLemma();
						return relation;
					}
				}
				i++;
			}
			if (!haveNoun) {
				String lastNoun = null;
				i = pj.first;
				while (i < pj.second) {
					if (prepositions.contains(allTokens.getToken(i).getLemma().toLowerCase()))
						break;
					
					if (allTokens.getToken(i).getPOS().toLowerCase().startsWith("n")) {
						if (englishWords.contains(allTokens.getToken(i).getLemma().toLowerCase())) {
							lastNoun = allTokens.getToken(i).getLemma();
						}
					}
					i++;
				}
				return verb + "_" + lastNoun;
			} else {
				return relation;
			}
		}
	}

	/**
	 * Span [u, v) counts as a whole noun phrase unless the token after it starts with A-Z or a
	 * digit or is 's or of, or the token before it starts with A-Z. The neighbours are global
	 * indices, so they may lie in adjacent sentences.
	 */
	private static boolean isFulfilNounPhrase(Map<Pair<Integer, Integer>, String> parsedGraph, int u, int v, Tokens tokens) {
		int i = v;
		if (i < tokens.size()) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperOrNumber(token) || token.equalsIgnoreCase("'s") || token.equalsIgnoreCase("of")) {
				return false;
			}
		}
		i = u - 1;
		if (i >= 0) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperCase(token)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks only whether the first character is ASCII A-Z; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		return ('A' <= ch && ch <= 'Z');
	}

	private static boolean isUpperOrNumber(String s) {
		char ch = s.charAt(0);
		return (('A' <= ch && ch <= 'Z') || ('0' <= ch && ch <= '9'));
	}

	/**
	 * Replaces each run of spaces with one space, then trims; "a   b " gives "a b".
	 */
	private static String removespaces(String relation) {
		String res = "";
		int i = 0;
		while (i < relation.length()) {
			char ch = relation.charAt(i);
			int j = 1;
			if (ch == ' ') {
				while (i + j < relation.length()) {
					char nc = relation.charAt(i + j);
					if (nc != ' ')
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
	 * Copies references to tokens beginToken through beginToken + numToken - 1 into a new list.
	 */
	public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens) {
		List<Token> labels = new ArrayList<Token>();
		for (int i = 0; i < numToken; i++) {
			labels.add(allTokens.getToken(beginToken + i));
		}
		return labels;
	}
}
