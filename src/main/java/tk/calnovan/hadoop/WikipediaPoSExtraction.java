/*
 * Runs a Hadoop MapReduce job over a Wikipedia XML dump that turns selected article pages into
 * part-of-speech-tagged training lines. Setup loads a tab-separated gender fact file from HDFS
 * into static maps. The mapper uses those maps to keep only articles whose title is listed, then
 * hands each page to a MyRun worker thread bounded by a timeout. The worker strips wiki markup and
 * turns links into character-offset mentions. It then tokenizes, tags and splits the text into
 * sentences and emits one line per sentence with token spans for links, for the page entity's name
 * and for pronouns matching its gender. The mapper writes each line as key, with the page title as
 * value.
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

import tk.datastructure.Mention;
import tk.datastructure.Name;

/**
 * Hadoop Tool whose run method configures and submits the job; main starts it through ToolRunner.
 */
public class WikipediaPoSExtraction extends Configured implements Tool {
	public static long timeout = 1000 * 60 * 5; // timeout is 5 mins
	/**
	 * Upper bound on sentence length in tokens; createFactorGraph skips longer sentences, and a
	 * sentence of exactly 100 tokens is still processed.
	 */
	public static int lengthThreshold = 100;
	private static Set<String> articles;
	/**
	 * Entity id to gender, 1 for male and 0 for anything else; static, so every map call in the
	 * task JVM reads the tables filled by setup.
	 */
	private static TObjectIntHashMap<String> entity2gender;
	/**
	 * Page title form of an entity id (underscores replaced by spaces) back to the id itself, so a
	 * page title can be looked up and its gender found.
	 */
	private static HashMap<String, String> title2entity;

	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";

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
			System.err.println("Error parsing command line: "
					+ exp.getMessage());
			return -1;
		}

		// Both paths are required; if either is absent, usage and Hadoop's generic options are
		// printed instead of running.
		if (cmdline.hasOption(INPUT_OPTION) == false
				|| cmdline.hasOption(OUTPUT_OPTION) == false) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaPoSExtraction.class);

		job.setMapperClass(MyMapper.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// WikipediaPageInputFormat hands each page to the mapper as a WikipediaPage value with a
		// LongWritable key.
		job.setInputFormatClass(WikipediaPageInputFormat.class);
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		System.exit(job.waitForCompletion(true) ? 0 : 1);

		return 0;
	}

	/**
	 * Mapper that filters pages by the gender facts and runs the text processing for each kept
	 * page in a separate, time-limited thread.
	 */
	private static class MyMapper extends
			Mapper<LongWritable, WikipediaPage, Text, Text> {
		/**
		 * Loads the HDFS lookup files into static fields and copies the parser model into the
		 * task's working directory. Any exception is printed; one before the model copy, which
		 * this tool does not use, fails the task.
		 */
		public void setup(Context context) throws IOException {
			Path path = new Path("/user/wikiuser/articles");
			boolean loaded = false;

			// reading the content of the articles file to the articles set.
			articles = new HashSet<String>();
			try {
				FileSystem filesystem = FileSystem.get(new Configuration());

				BufferedReader buffReader = new BufferedReader(
						new InputStreamReader(filesystem.open(path)));

				String line;

				while ((line = buffReader.readLine()) != null) {
					articles.add(line.replaceAll("_", " "));
				}

				buffReader.close();

				// reading the gender facts into the entity2gender and
				// title2entity maps
				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<String, String>();

				filesystem = FileSystem.get(new Configuration());

				buffReader = new BufferedReader(new InputStreamReader(
						filesystem.open(new Path("/user/wikiuser/genderFacts"))));

				line = null;

				while ((line = buffReader.readLine()) != null) {
					// Each fact line must have at least two tab-separated fields; fewer throw
					// here, and because loaded is still false the task fails.
					String[] fields = line.split("\t");

					int gender = fields[1].equalsIgnoreCase("<male>") ? 1 : 0;
					// Drops the first and last character of the first field, so "<X_Y>" becomes
					// the id "X_Y".
					String entity = fields[0].substring(1, fields[0].length()
							- 1);

					entity2gender.put(entity, gender);
					// Stored under "X Y" so that page titles, which use spaces, match.
					title2entity.put(entity.replaceAll("_", " "), entity);
				}

				buffReader.close();
				loaded = true;

				// write engmalt.linear-1.7.mco to local file
				InputStream inputStream = filesystem
						.open(new Path(
								"/user/wikiuser/malt-parser/engmalt.linear-1.7.mco"))
						.getWrappedStream();
				// Copies the model file from HDFS into the task's working directory in 1024-byte
				// chunks.
				OutputStream outputStream = new FileOutputStream(new File(
						"./engmalt.linear-1.7.mco"));

				int read = 0;
				byte[] bytes = new byte[1024];

				while ((read = inputStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}

				inputStream.close();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
				if (!loaded)
					throw new IOException(e);
			}
		}

		@Override
		public void map(LongWritable key, WikipediaPage p, Context context)
				throws IOException, InterruptedException {
			if (p.isArticle()) {
				// Runs of carriage returns and line feeds collapse to one space, so the title can
				// match title2entity keys.
				String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
				String page;

				try {
					page = p.getRawXML();
				} catch (Exception e) {
					return;
				}

				// this entity title does not appear in gender fact base
				// return when no gender information is given

				// filter out keys that are not in the list
				MyRun run = null;

				// Titles without a gender fact produce no output; the gender is found in two
				// steps, title to entity id and then id to gender.
				if (!title2entity.containsKey(title))
					return;

				run = new MyRun(page, title, entity2gender.get(title2entity
						.get(title)));

				// Running the page in its own thread lets the mapper stop waiting after timeout
				// instead of stalling on one slow page.
				Thread thread = new Thread(run);
				thread.start();

				try {
					// Waits at most timeout (5 minutes) for the worker to finish. A worker still
					// running then is interrupted and its patterns are not written.
					thread.join(timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The pattern list is read only once the thread has finished; a join that returns
				// on a finished thread makes its writes visible here. Each pattern becomes a key,
				// and the page title is the value.
				if (!thread.isAlive())
					for (String pattern : run.getPatterns())
						context.write(new Text(pattern), new Text(run.getName()));

				if (thread.isAlive())
					thread.interrupt();
			}
		}
	}

	/**
	 * Per-page worker: run fills patterns from the raw page XML, and the mapper reads getPatterns
	 * and getName once the thread ends.
	 */
	public static final class MyRun implements Runnable {
		private String html;
		private String entity;
		private int gender;
		private List<String> patterns;
		private String name;

		public MyRun(String html, String name, int gender) {
			this.patterns = new ArrayList<String>();
			this.html = html;
			this.name = name;
			// Underscore form of the title, such as "X Y" to "X_Y"; used as the label for the name
			// and pronoun spans.
			this.entity = name.replaceAll(" ", "_");
			this.gender = gender;
		}

		@Override
		public void run() {
			// Only the wikitext inside the text element is used; redirect pages yield no patterns.
			String text = FileLines.readBetween(this.html,
					"<text xml:space=\"preserve\">", "</text>");

			if (text == null || text == "" || text.startsWith("#REDIRECT [["))
				return;

			// Everything from the first "See also" heading on is dropped, then the rest is cut
			// again at a "Publications" heading.
			int index = text.indexOf("==See also==");
			if (index != -1) {
				text = text.substring(0, index);
			}

			index = text.indexOf("==Publications==");
			if (index != -1) {
				text = text.substring(0, index);
			}

			// The raw XML holds markup escaped, such as "&lt;ref&gt;", so unescaping must come
			// before removeRefTags can find literal "<ref" tags.
			text = StringEscapeUtils.unescapeHtml(text);

			// remove the ref tag
			text = removeRefTags(text);
			// remove noisy lines
			text = removeNoiseLines(text);

			// cleanText returns an empty string for skipped lines, so each input line still yields
			// exactly one output line.
			String cleantext = "";
			for (String line : text.split("\n"))
				cleantext += cleanText(line) + "\n";

			createFactorGraph(cleantext);
		}

		/**
		 * Builds the patterns: getAnnotations turns link markup into plain text plus mentions with
		 * character offsets. The plain text is then tagged once by TokenizerManager (allTokens)
		 * and split into sentences by Stanford's DocumentPreprocessor. Token counts from the
		 * second are used as indices into the first, so the code relies on both tokenizers
		 * producing the same tokens in the same order.
		 */
		private void createFactorGraph(String text) {
			List<String> sentences = new ArrayList<String>();
			BlockingQueue<Pair<Integer, List<Token>>> rawWordQueue = new LinkedBlockingQueue<Pair<Integer, List<Token>>>();

			// Keyed by sentence id: character offset of the sentence's first token in cleanText,
			// index of that token in allTokens, and number of tokens.
			TIntIntHashMap sentenceId2offset = new TIntIntHashMap();
			TIntIntHashMap sentenceId2beginToken = new TIntIntHashMap();
			TIntIntHashMap sentenceId2numTokens = new TIntIntHashMap();

			// get mentions
			Pair<String, List<Name>> annotated = getAnnotations(text);
			String cleanText = annotated.first;
			List<Name> annotations = annotated.second;

			Mention centerMention = new Mention();
			centerMention.setCharOffset(-1);

			// Short name of the page entity: underscores become spaces, text from the first "(" on
			// is cut and the rest is trimmed, so "X_Y_(writer)" gives "X Y".
			String mentionStr = entity.replace("_", " ");
			int index = mentionStr.indexOf("(");
			if (index != -1)
				mentionStr = mentionStr.substring(0, index);

			mentionStr = mentionStr.trim();

			centerMention.setMention(mentionStr);
			centerMention.setGroundTruth(entity);

			Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText,
					Tokenizer.type.pos, true);

			Reader reader = new StringReader(cleanText);
			DocumentPreprocessor dp = new DocumentPreprocessor(reader);
			Iterator<List<HasWord>> it = dp.iterator();

			// tokenId is the allTokens index of the current preprocessor sentence's first token;
			// senId counts stored sentences, which can outnumber preprocessor sentences.
			int tokenId = 0;
			int senId = 0;
			while (it.hasNext()) {
				List<HasWord> senList = it.next();
				int beginToken = tokenId;

				// check information in between
				for (int i = tokenId; i < tokenId + senList.size() - 1; i++) {
					String textInBetween = cleanText.substring(allTokens
							.getToken(i).getEndIndex(), allTokens.getToken(
							i + 1).getBeginIndex());
					if (textInBetween.indexOf("\n") != -1) {
						// need to double check whether or not textInBetween is
						// a new line

						char firstChar = allTokens.getToken(i + 1)
								.getOriginal().charAt(0);
						if ('A' <= firstChar && firstChar <= 'Z') {
							// store the sentence before the line break
							String senText = cleanText.substring(
									allTokens.getToken(beginToken)
											.getBeginIndex(), allTokens.getToken(
											i).getEndIndex());

							sentences.add(senText);

							sentenceId2offset.put(senId, allTokens
									.getToken(beginToken).getBeginIndex());
							sentenceId2beginToken.put(senId, beginToken);
							sentenceId2numTokens.put(senId, i + 1 - beginToken);

							List<Token> labels = getTokens(beginToken, i + 1
									- beginToken, allTokens);

							rawWordQueue.add(new Pair<Integer, List<Token>>(
									senId, labels));

							beginToken = i + 1;
							senId++;
						}
					}
				}

				// store the remaining sentence
				String senText = cleanText.substring(allTokens.getToken(
						beginToken).getBeginIndex(),
						allTokens.getToken(tokenId + senList.size() - 1)
								.getEndIndex());

				sentences.add(senText);

				sentenceId2offset
						.put(senId, allTokens.getToken(beginToken)
								.getBeginIndex());
				sentenceId2beginToken.put(senId, beginToken);
				sentenceId2numTokens.put(senId, tokenId + senList.size()
						- beginToken);

				List<Token> labels = getTokens(beginToken, tokenId
						+ senList.size() - beginToken, allTokens);

				rawWordQueue.add(new Pair<Integer, List<Token>>(senId, labels));

				senId++;
				tokenId += senList.size();
			}

			// nameId only moves forward, because sentences and annotations are both in increasing
			// offset order. alreadyChecked holds allTokens indices covered by link mentions, so
			// name and pronoun matching skips them.
			int nameId = 0;
			TIntHashSet alreadyChecked = new TIntHashSet();

			for (senId = 0; senId < sentences.size(); senId++) {
				// The mapper's interrupt is checked once per sentence, so a sentence already in
				// progress runs to its end.
				if (Thread.currentThread().isInterrupted())
					return;
				int beginToken = sentenceId2beginToken.get(senId);
				int numTokens = sentenceId2numTokens.get(senId);

				// skip sentences longer than lengthThreshold tokens
				if (numTokens <= lengthThreshold) {
					// posSentence joins "word::POS::lemma" for each token with spaces, for example
					// "He::PRP::he was::VBD::be", and the trailing space is removed below.
					String info = "";
					String posSentence = "";
					for (int i = beginToken; i < beginToken + numTokens; i++) {
						Token token = allTokens.getToken(i);
						posSentence = posSentence + token.getOriginal() + "::"
								+ token.getPOS() + "::" + token.getLemma()
								+ " ";
					}

					if (posSentence.length() > 1)
						posSentence = posSentence.substring(0,
								posSentence.length() - 1);

					String sentence = sentences.get(senId);
					int sentenceOffset = sentenceId2offset.get(senId);

					// recover annotations including the entity mentions
					while (nameId < annotations.size()
							&& annotations.get(nameId).getOffset() < sentenceOffset)
						nameId++;

					int endNameId = nameId;
					while (endNameId < annotations.size()
							&& annotations.get(endNameId).getOffset() < sentenceOffset
									+ sentence.length())
						endNameId++;

					// add annotation
					TIntObjectHashMap<Pair<Integer, Integer>> mention2tokenBoundary = new TIntObjectHashMap<Pair<Integer, Integer>>();
					List<Mention> mentionList = new ArrayList<Mention>();
					for (int i = nameId; i < endNameId; i++) {
						Mention mention = new Mention();
						mention.setMention(annotations.get(i).getName());
						mention.setCharOffset(annotations.get(i).getOffset());
						mention.setGroundTruth(annotations.get(i)
								.getGroundTruth());

						mentionList.add(mention);

						// convert mention boundary into token boundary
						int firstToken = beginToken;
						while (allTokens.getToken(firstToken).getBeginIndex() < mention
								.getCharOffset())
							firstToken++;

						int endToken = firstToken;
						while (endToken < allTokens.size()
								&& allTokens.getToken(endToken).getBeginIndex() < mention
										.getCharOffset()
										+ mention.getMention().length())
							endToken++;

						// remember the token boundary and mark its tokens
						mention2tokenBoundary.put(i, new Pair<Integer, Integer>(
								firstToken, endToken));
						for (int j = firstToken; j < endToken; j++)
							alreadyChecked.add(j);

						// Each info entry is "start::end::label", with token indices relative to
						// the sentence start, an exclusive end, and entries separated by spaces.
						info += Integer.toString(firstToken - beginToken) + "::"
								+ Integer.toString(endToken - beginToken) + "::"
								+ mention.getGroundTruth() + " ";
					}

					// for each sentence, add name mentions and pronouns of the
					// center entity; name tokens are the words of the entity
					// name whose first character is an uppercase character
					Set<String> nameToks = new HashSet<String>();
					// Name tokens are the PTB-tokenized words of the short name whose first
					// character is A–Z.
					for (Word word : PTBTokenizer
							.factory()
							.getTokenizer(
									new StringReader(centerMention.getMention()))
							.tokenize()) {
						if (isUpperCase(word.word()))
							nameToks.add(word.word());
					}

					// Gender 1 selects he, anything else selects she; the comparison ignores case,
					// so "HE" also matches.
					String pronounLower = (gender == 1) ? "he" : "she";
					String pronounUpper = (gender == 1) ? "He" : "She";

					int i = beginToken;
					while (i < beginToken + numTokens) {
						if (alreadyChecked.contains(i)) {
							i++;
							continue;
						}

						Token word = allTokens.getToken(i);

						// annotate name mention
						if (nameToks.contains(word.getOriginal())) {
							// find the boundary of the name mention
							int j = i + 1;
							// j extends over a run of consecutive name tokens without leaving the
							// sentence.
							while (j < beginToken + numTokens
									&& nameToks.contains(allTokens.getToken(j)
											.getOriginal()))
								j++;

							// check if this is an actual name
							if ((i <= 0 || !isUpperCase(allTokens.getToken(
									i - 1).getOriginal()))
									&& (j >= beginToken + numTokens || !isUpperCase(allTokens
											.getToken(j).getOriginal()))) {
								// A run is tagged only when the tokens just before and just after
								// it are not capitalized, so it is not part of a longer
								// capitalized phrase; the token before is read from allTokens even
								// when it ends the previous sentence.
								info += Integer.toString(i - beginToken) + "::"
										+ Integer.toString(j - beginToken)
										+ "::" + entity + " ";
							}

							// Moving i to j skips the whole run whether or not it was tagged.
							i = j;
						} else if (word.getOriginal().equalsIgnoreCase(
								pronounLower)
								|| word.getOriginal().equalsIgnoreCase(
										pronounUpper)) { // check for pronominal
							info += Integer.toString(i - beginToken) + "::"
									+ Integer.toString(i + 1 - beginToken)
									+ "::" + entity + " ";

							i++;
						} else
							i++;
					}

					if (info.length() > 1)
						info = info.substring(0, info.length() - 1);

					// A sentence is emitted only if at least one span was found, as posSentence, a
					// tab, then the spans.
					if (info.length() > 1)
						patterns.add(posSentence + "\t" + info);
				}
			}
		}

		/**
		 * Replaces "[[target|label]]" with label and "[[target]]" with target, recording a Name at
		 * the offset in the returned text, with the target (spaces to underscores) as ground
		 * truth. Offsets count across lines: as the first line, "See [[A B|it]] now" gives "See it
		 * now\n" and Name("it", 4) with truth "A_B". A "[[" with no later "]]" ends link
		 * processing, and the rest of the line is kept verbatim.
		 */
		private Pair<String, List<Name>> getAnnotations(String cleantext) {
			int offset = 0;
			String text = "";
			List<Name> names = new ArrayList<Name>();
			for (String line : cleantext.split("\n")) {
				// for each annotation
				int start = 0;
				int begin = line.indexOf("[[", start);

				while (begin != -1) {
					int end = line.indexOf("]]", begin + 1);
					if (end == -1)
						break;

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
						name.setGroundTruth(link.substring(0, pipeIndex).replaceAll(
								" ", "_"));

						names.add(name);
					}

					start = end + 2;
					begin = line.indexOf("[[", start);
				}

				text += line.substring(start) + "\n";
				offset = text.length();
			}

			return (new Pair<String, List<Name>>(text, names));
		}

		/**
		 * Drops lines starting with list, template, link, comment or table markers; each kept line
		 * gets a newline, so non-empty output ends with one.
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for (String line : text.split("\n")) {
				// remove list, template, link, comment and table lines
				if (!(line.startsWith("*") || line.startsWith("{{")
						|| line.startsWith("}}") || line.startsWith("[[")
						|| line.startsWith("<!--") || line.startsWith("|") || line
							.startsWith(" |")))
					res += line + "\n";
			}

			return res;
		}

		/**
		 * Cuts each "<ref" element: if a "/>" follows, the text up to it is checked for "</ref>",
		 * and the cut runs through "</ref>" if found, otherwise through "/>". For
		 * "a<ref>x</ref>b<ref name=y/>c" the result is "abc". Any tag starting "<ref", such as
		 * "<references/>", is removed the same way, and an unclosed one keeps the rest of the
		 * text.
		 */
		private String removeRefTags(String text) {
			String res = "";

			int start = 0;
			int begin = text.indexOf("<ref", start);

			while (begin != -1) {
				res += text.substring(start, begin);

				int end = text.indexOf("/>", begin);

				if (end != -1) {
					// check if this is a unary tag
					String attText = text.substring(begin + 1, end);
					if (attText.indexOf("</ref>") != -1) {
						// not a unary tag
						end = text.indexOf("</ref>", begin + 1);
						start = end + 6;
					} else
						start = end + 2;
				} else {
					end = text.indexOf("</ref>", begin + 1);

					if (end == -1)
						return res + text.substring(begin);

					start = end + 6;
				}

				begin = text.indexOf("<ref", start);
			}

			if (start < text.length())
				res += text.substring(start, text.length());

			return res;
		}

		/**
		 * Returns the worker's own list, read by the mapper after the thread ends.
		 */
		public List<String> getPatterns() {
			return (this.patterns);
		}

		public String getName() {
			return (this.name);
		}
	}

	/**
	 * Lines starting with two spaces, "{" or "!" become empty. Otherwise each "{{" is cut through
	 * the first following "}}", so "a {{b}} c" gives "a  c" and "{{x {{y}} z}}" leaves " z}}"; an
	 * unclosed "{{" keeps the rest. Tags are then stripped and entities unescaped a second time.
	 */
	private static String cleanText(String line) {
		// skip indented, template and table lines
		if (!(line.startsWith("  ") || line.startsWith("{") || line
				.startsWith("!"))) {
			// remove all {{*}}
			String cleanText = "";

			int start = 0;
			int begin = line.indexOf("{{", start);

			while (begin != -1) {
				int end = line.indexOf("}}", begin + 1);
				if (end == -1)
					break;

				cleanText += line.substring(start, begin);
				start = end + 2;

				begin = line.indexOf("{{", start);
			}

			cleanText += line.substring(start);

			cleanText = removeTags(cleanText);

			// remove html special characters
			return (StringEscapeUtils.unescapeHtml(cleanText));
		}

		return "";
	}

	/**
	 * Drops every character from each '<' through the next '>', so "a<b>c" gives "ac"; after an
	 * unclosed '<' the rest of the string is dropped.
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

		return (out);
	}

	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		// ToolRunner consumes Hadoop's generic options and passes the remaining arguments to run.
		System.exit(ToolRunner.run(conf, new WikipediaPoSExtraction(), args));
	}

	/**
	 * Checks only the first character against ASCII A–Z; an empty string throws
	 * StringIndexOutOfBoundsException.
	 */
	private static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		return 'A' <= ch && ch <= 'Z';
	}

	/**
	 * Collects numToken consecutive tokens starting at beginToken into a new list.
	 */
	public static List<Token> getTokens(int beginToken, int numToken,
			Tokens allTokens) {
		List<Token> labels = new ArrayList<Token>();

		for (int i = 0; i < numToken; i++)
			labels.add(allTokens.getToken(beginToken + i));

		return labels;
	}
}
