/*
 * Runs a Hadoop job over a Wikipedia XML dump. It keeps the article pages whose titles appear in a
 * gender-fact table, strips wiki markup from their text, and writes each cleaned page as one
 * output key. run parses the input and output options and configures the job. MyMapper.setup loads
 * lookup tables from HDFS into static fields that every map call in the task reads. map hands each
 * matching page to a MyRun on its own thread, waits up to timeout milliseconds, and emits the
 * result only if the thread has finished. MyRun cuts trailing sections, removes ref tags and noise
 * lines, and replaces links with their visible text; cleanText and removeTags then strip template
 * and tag markup line by line.
 */
package tk.calnovan.hadoop;

import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javatools.datatypes.Pair;
import javatools.filehandlers.FileLines;

import mpi.tokenizer.data.Token;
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

public class WikipediaPeopleExtraction extends Configured implements Tool {
	/**
	 * Milliseconds map waits for each page's worker thread; 300000 is five minutes.
	 */
	public static long timeout = 300000; // 300s
	public static int lengthThreshold = 100;
	/**
	 * These static tables are filled by MyMapper.setup and shared by every map call in the same
	 * JVM.
	 */
	private static Set<String> articles;
	private static Set<String> englishWords;
	/**
	 * Maps an entity name without angle brackets to 1 for male and 0 for any other gender value.
	 */
	private static TObjectIntHashMap<String> entity2gender;
	/**
	 * Maps a title with spaces to its entity name with underscores, so "Foo_Bar" is stored under
	 * the key "Foo Bar".
	 */
	private static HashMap<String, String> title2entity;

	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";

	/**
	 * Runs this tool.
	 */
	@SuppressWarnings({ "static-access", "unused" })
	public int run(String[] args) throws Exception {
		// Both options take one path argument, given as -input path and -output path.
		Options options = new Options();

		options.addOption(OptionBuilder.withArgName("path")
				.hasArg()
				.withDescription("XML dump file")
				.create(INPUT_OPTION));
		options.addOption(OptionBuilder.withArgName("path")
				.hasArg()
				.withDescription("output path")
				.create(OUTPUT_OPTION));

		CommandLine cmdline;
		CommandLineParser parser = new GnuParser();
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Error parsing command line: " + exp.getMessage());
			return -1;
		}

		// If either path is missing, the tool prints usage with Hadoop's generic options and
		// returns -1 without submitting a job.
		if (!cmdline.hasOption(INPUT_OPTION) || !cmdline.hasOption(OUTPUT_OPTION)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

		// WikipediaPageInputFormat delivers one WikipediaPage per map value; no reducer class is
		// set here, so the job's default applies.
		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaPeopleExtraction.class);
		job.setMapperClass(MyMapper.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);
		job.setInputFormatClass(WikipediaPageInputFormat.class);
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		// waitForCompletion blocks and prints progress, and the process exits with 0 or 1 here, so
		// the return below is not reached.
		System.exit(job.waitForCompletion(true) ? 0 : 1);

		return 0;
	}

	/**
	 * Takes one page per call and emits its cleaned text as the key, with a newline as the value.
	 */
	private static class MyMapper extends
			Mapper<LongWritable, WikipediaPage, Text, Text> {
		private MaltParserService parser;
		
		/**
		 * Runs once per task before any map call and rebuilds each static table from a fixed HDFS
		 * path.
		 */
		public void setup(Context context) throws IOException {

			/**
			 * Load all articles into memory
			 */
			Path path = new Path("/user/exampleuser/articles");
			boolean loaded = false;
			articles = new HashSet<String>();
			try {
				FileSystem filesystem = FileSystem.get(new Configuration());
				BufferedReader buffReader = new BufferedReader(
						new InputStreamReader(filesystem.open(path)));
				String line;
				while ((line = buffReader.readLine()) != null) {
					// Underscores become spaces so the stored titles match the form that page
					// titles take.
					articles.add(line.replaceAll("_", " "));
				}
				buffReader.close();

				englishWords = new HashSet<String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(
						filesystem.open(new Path("/user/exampleuser/english_words"))));
				line = null;
				while ((line = buffReader.readLine()) != null) {
					englishWords.add(line);
				}
				buffReader.close();

				/**
				 * Load facts
				 */
				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<String, String>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path(
						"/user/exampleuser/genderFacts")), "UTF-8"));

				line = null;
				while ((line = buffReader.readLine()) != null) {
					// Each line needs at least two tab-separated fields, or it throws and the
					// catch below fails the task.
					String[] fields = line.split("\t");
					// A line looks like "<Entity>\t<male>"; the comparison ignores case, and any
					// other second field gives 0.
					int gender = fields[1].equalsIgnoreCase("<male>") ? 1 : 0;
					// Drops the first and last character, the angle brackets, so "<Foo_Bar>"
					// becomes "Foo_Bar".
					String entity = fields[0].substring(1, fields[0].length() - 1);
					entity2gender.put(entity, gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				}
				buffReader.close();
				// Set once all the lookup tables are read; only failures after this point are
				// swallowed by the catch.
				loaded = true;
				
				/*
				 * Initialize parser
				 */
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
				
			} catch (Exception e) {
				e.printStackTrace();
				// A failure before the parser, which this tool does not use, fails the task.
				if (!loaded)
					throw new IOException(e);
			}
		}

		@Override
		public void map(LongWritable key, WikipediaPage wikiPage,
				Context context) throws IOException, InterruptedException {
			// Only article pages are processed; every other page type yields no output.
			if (wikiPage.isArticle()) {

				String title = wikiPage.getTitle();
				// Collapses line breaks so the title can match the keys of title2entity.
				title = title.replaceAll("[\\r\\n]+", " ");

				String page;
				// A page whose raw XML cannot be read is skipped silently.
				try {
					page = wikiPage.getRawXML();
				} catch (Exception e) {
					return;
				}

				MyRun run = null;
				// Only titles with a gender fact go on, and that fact's value is passed to MyRun.
				if (!title2entity.containsKey(title))
					return;
				run = new MyRun(page, title, parser, entity2gender.get(title2entity
						.get(title)));

				// A separate thread lets a slow page be abandoned after the timeout instead of
				// blocking the task.
				Thread thread = new Thread(run);
				thread.start();

				try {
					thread.join(timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// The run adds at most one entry, as its last step, and a page whose run has not
				// finished within the timeout writes nothing.
				if (!thread.isAlive()) {
					for (String pattern : run.getPatterns()) {
						context.write(new Text(pattern), new Text("\n"));
					}
				}

				// Interrupting only sets a flag; MyRun checks it only in its per-line cleaning
				// loop, so earlier steps run on regardless.
				if (thread.isAlive()) {
					thread.interrupt();
				}
			}
		}
	}

	/**
	 * Holds one page's raw XML; entity is the title with spaces turned into underscores and is
	 * used in the output header.
	 */
	public static final class MyRun implements Runnable {
		private String html;
		private String entity;
		private int gender;
		private List<String> patterns;
		private String name;
		private MaltParserService parser;

		public MyRun(String html, String name, MaltParserService parser, int gender) {
			this.patterns = new ArrayList<String>();
			this.html = html;
			this.name = name;
			this.entity = name.replaceAll(" ", "_");
			this.parser = parser;
			this.gender = gender;
		}

		@Override
		public void run() {
			// A null or empty result means the page has no body between the text markers.
			String text = FileLines.readBetween(html, "<text xml:space=\"preserve\">",
					"</text>");

			if (text == null || text.isEmpty()) {
				return;
			}
			// Redirect pages have no prose, so they produce nothing.
			if (text.startsWith("#REDIRECT [[")) {
				return;
			}

			/** 
			 * cut off everything from the See also or Publications section on
			 */
			int index = text.indexOf("==See also==");
			if (index != -1) {
				text = text.substring(0, index);
			}
			index = text.indexOf("==Publications==");
			if (index != -1) {
				text = text.substring(0, index);
			}

			// Unescaping first turns escaped markup such as &lt;ref&gt; into literal tags that
			// removeRefTags and removeTags can match.
			text = StringEscapeUtils.unescapeHtml(text);
			
			text = removeRefTags(text);
			// Noise lines go before the links are replaced, so a line that starts with [[ is
			// dropped whole.
			text = removeNoiseLines(text);
			
			// [[target|label]] becomes " label " and [[target]] becomes " target ", so "in
			// [[Paris|the city]]." gives "in  the city .". An unclosed [[ stops the loop, and the
			// rest is copied unchanged.
			String cleanText = "";
			int start = 0;
			int begin = text.indexOf("[[", start);
			while (begin != -1) {
				int end = text.indexOf("]]", begin + 1);
				if (end == -1) {
					break;
				}
				cleanText += text.substring(start, begin);

				String link = text.substring(begin + 2, end);
				int pipeIndex = link.indexOf("|");
				if (pipeIndex == -1) {
					cleanText += " " + link + " ";
				} else {
					cleanText += " " + link.substring(pipeIndex + 1) + " ";
				}
				start = end + 2;
				begin = text.indexOf("[[", start);
			}
			cleanText += text.substring(start);
			text = cleanText;

			// clean text
			String cleantext = "";
			// The interrupt check lets map's timeout stop long pages between lines.
			for (String line : cleanText.split("\n")) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				cleantext += cleanText(line) + "\n";
			}
			
			// The single result is a header line with the entity, then the cleaned text.
			patterns.add("[PAGE-START]" + "\t" + entity + "\n" + cleantext);
		}
		
		/**
		 * Drops list, template, link, comment and table-row lines by their prefix; every kept line
		 * gets a trailing newline, the last one included.
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for (String line : text.split("\n")) {
				if (line.startsWith("*") || line.startsWith("{{") 
						|| line.startsWith("}}") || line.startsWith("[[")
						|| line.startsWith("<!--")
						|| line.startsWith("|") || line.startsWith(" |"))
					continue;
				res += line + "\n";
			}
			return res;
		}

		/**
		 * For "a<ref>x</ref>b<ref name=y/>c" the first "/>" found lies beyond a "</ref>", so that
		 * ref ends at "</ref>"; the second is self-closing and ends at its "/>". The result is
		 * "abc". A ref with no closing leaves the rest of the text unchanged.
		 */
		private String removeRefTags(String text) {
			String res = "";
			int start = 0;
			int begin = text.indexOf("<ref", start);
			while (begin != -1) {
				res += text.substring(start, begin);
				int end = text.indexOf("/>", begin);
				if (end == -1) {
					end = text.indexOf("</ref>", begin + 1);
					if (end == -1) {
						return res + text.substring(begin);
					}
					start = end + 6;
				} else {
					String attText = text.substring(begin + 1, end);
					if (attText.indexOf("</ref>") != -1) {
						end = text.indexOf("</ref>", begin + 1);
						start = end + 6;
					} else {
						start = end + 2;
					}
				}
				begin = text.indexOf("<ref", start);
			}
			if (start < text.length()) {
				res += text.substring(start, text.length());
			}
			return res;
		}

		public List<String> getPatterns() {
			return patterns;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Lines starting with two spaces, "{" or "!" become empty. Otherwise each {{...}} span ends at
	 * the first "}}", so nested templates leave a remainder: "a{{x{{y}}z}}b" gives "az}}b".
	 */
	private static String cleanText(String line) {
		if (line.startsWith("  ") || line.startsWith("{")
				|| line.startsWith("!")) {
			return "";
		} else {
			String cleanText = "";
			int start = 0;
			int begin = line.indexOf("{{", start);
			while (begin != -1) {
				int end = line.indexOf("}}", begin + 1);
				if (end == -1) {
					break;
				}
				cleanText += line.substring(start, begin);
				start = end + 2;
				begin = line.indexOf("{{", start);
			}
			cleanText += line.substring(start);
			cleanText = removeTags(cleanText);

			// This second unescape decodes entities that the first pass produced, so "&amp;amp;"
			// ends as "&".
			return StringEscapeUtils.unescapeHtml(cleanText);
		}
	}

	/**
	 * Drops everything from each '<' through the next '>', both included. An unclosed '<' drops
	 * the rest of the line, and a stray '>' is kept.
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
	 * Dispatches command-line arguments to the tool via the
	 * {@code ToolRunner}.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaPeopleExtraction(), args));
	}

	/**
	 * The span runs from token u up to but not including token v. It fails if the next token
	 * starts with an uppercase letter or digit or is "'s" or "of", or if the token before the span
	 * starts with an uppercase letter, since then the span continues into a longer name.
	 */
	public static boolean isFulfilNounPhrase(Map<Pair<Integer, Integer>, String> parsedGraph, int u, int v,
			Tokens tokens) {
		int i = v;
		if (i < tokens.size()) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperOrNumber(token)
					|| token.equalsIgnoreCase("'s")
					|| token.equalsIgnoreCase("of"))
				return false;
		}

		i = u - 1;
		if (i >= 0) {
			String token = tokens.getToken(i).getOriginal();
			if (isUpperCase(token))
				return false;
		}
		return true;
	}

	/**
	 * Checks only the first character, and only ASCII letters A to Z.
	 */
	private static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		return (ch >= 'A' && ch <= 'Z');
	}

	private static boolean isUpperOrNumber(String s) {
		char ch = s.charAt(0);
		return ((ch >= 'A' && ch <= 'Z') || (ch >= '0'&& ch <= '9'));
	}
	
	/**
	 * Returns numToken consecutive tokens starting at beginToken; a count of zero gives an empty
	 * list.
	 */
	public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens) {
		List<Token> labels = new ArrayList<Token>();
		for (int i=0; i<numToken; i++) {
			labels.add(allTokens.getToken(beginToken+i));
		}
		return labels;
	}
}
