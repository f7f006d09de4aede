/*
 * Runs a Hadoop job over a Wikipedia XML dump and turns each article into one record: a page-start
 * marker and the entity name, followed by cleaned plain text. Mapper setup fills static fields
 * from several HDFS files, copies a parser model into the task's working directory and builds a
 * MaltParserService. map hands each article to a MyRun on a new thread and waits up to timeout
 * milliseconds. It writes the run's record only if the thread has finished. MyRun cuts trailing
 * sections, then removes ref tags, noise lines, link markup, templates and tags, in that order.
 * The shared static helpers cleanText and removeTags do the per-line stage.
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

public class WikipediaFullTextExtraction extends Configured implements Tool {

	/**
	 * Milliseconds passed to Thread.join in map: 300000 ms is five minutes per page.
	 */
	public static long timeout = 300000;
	
	public static int lengthThreshold = 100;
	
	/**
	 * Static, so setup fills it once per task JVM. Each line of the articles file has its
	 * underscores turned into spaces, so "Foo_Bar" is stored as "Foo Bar".
	 */
	private static Set<String> articles;
	
	
	private static Set<String> englishWords;
	
	/**
	 * 1 when the second field is "<male>" (ignoring case), 0 for any other value.
	 */
	private static TObjectIntHashMap<String> entity2gender;
	
	/**
	 * Maps the spaced title form to the underscore entity form, for example "Foo Bar" to
	 * "Foo_Bar".
	 */
	private static HashMap<String, String> title2entity;
	
	
	
	private static final String INPUT_OPTION = "input";
	private static final String OUTPUT_OPTION = "output";
	
	@SuppressWarnings("static-access")
	@Override
	public int run(String[] args) throws Exception {
		Options options = new Options();

		options.addOption(OptionBuilder.withArgName("path").hasArg()
				.withDescription("XML dump file").create(INPUT_OPTION));
		options.addOption(OptionBuilder.withArgName("path").hasArg()
				.withDescription("output path").create(OUTPUT_OPTION));

		CommandLine cmdline;
		CommandLineParser parser = new GnuParser();
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException exp) {
			System.err.println("Error parsing command line: " + exp.getMessage());
			return -1;
		}

		// Both paths are required. If either is missing, the usage text is printed and -1 is
		// returned.
		if (!cmdline.hasOption(INPUT_OPTION)
				|| !cmdline.hasOption(OUTPUT_OPTION)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

		// No reducer is set, so the identity Reducer passes records through sorted by key, using
		// the configured reduce count (1 unless set).
		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaFullTextExtraction.class);

		job.setMapperClass(MyMapper.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// This input format delivers one WikipediaPage per page of the dump, instead of lines.
		job.setInputFormatClass(WikipediaPageInputFormat.class);
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		System.exit(job.waitForCompletion(true) ? 0 : 1);
		return 0;
	}
	
	private static class MyMapper extends Mapper<LongWritable, WikipediaPage, Text, Text> {

		/**
		 * Set at the end of setup and shared by every MyRun this mapper starts. It stays null if
		 * setup fails earlier.
		 */
		private MaltParserService parser;
		
		/**
		 * Every file is read through a fresh default Configuration, not the job's context. Any
		 * exception is only printed, so the task goes on with whatever state had been filled by
		 * then.
		 */
		public void setup(Context context) {
			Path path = new Path("/user/jdoe/articles");
			articles = new HashSet<>();
			try {
				FileSystem filesystem = FileSystem.get(new Configuration());
				BufferedReader buffReader = new BufferedReader(new InputStreamReader(filesystem.open(path)));
				String line;
				while ((line = buffReader.readLine()) != null) {
					articles.add(line.replaceAll("_", " "));
				}
				buffReader.close();
			
				// Read English words
				englishWords = new HashSet<>();
				filesystem = FileSystem.get(new Configuration());
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/jdoe/english_words"))));
				line = null;
				while((line = buffReader.readLine()) != null) {
					englishWords.add(line);
				}
				buffReader.close();
				
				// Read entity gender
				entity2gender = new TObjectIntHashMap<String>();
				title2entity = new HashMap<>();
				filesystem = FileSystem.get(new Configuration());
				// Unlike the two earlier files, which use the platform charset, this file is
				// decoded as UTF-8.
				buffReader = new BufferedReader(new InputStreamReader(filesystem.open(new Path("/user/jdoe/genderFacts")), "UTF-8"));
				line = null;
				while((line = buffReader.readLine()) != null) {
					// A line with fewer than two tab-separated fields throws here. The outer catch
					// then stops the rest of setup, including the parser creation.
					String[] fields = line.split("\t");
					int gender = fields[1].equalsIgnoreCase("<male>") ? 1 : 0;
					// Drops the first and last characters, so "<Foo_Bar>" becomes the entity
					// "Foo_Bar" and the title key "Foo Bar".
					String entity = fields[0].substring(1, fields[0].length() - 1);
					entity2gender.put(entity, gender);
					title2entity.put(entity.replaceAll("_", " "), entity);
				}
				buffReader.close();
				
				// Read Maltparser model, then create parse object
				
				InputStream inputStream = filesystem.open(new Path("/user/jdoe/malt-parser/engmalt.linear-1.7.mco")).getWrappedStream();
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
			}
		}
		
		@Override
		public void map(LongWritable key, WikipediaPage p, Context context) throws IOException,
				InterruptedException {
			
			if (p.isArticle()) {
				
				// Line breaks in the title become one space, so "Foo\r\nBar" becomes "Foo Bar".
				// The title and the entity built from it then stay on one line.
				String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
				String page;

				try {
					// A page whose raw XML cannot be read is skipped without output.
					page = p.getRawXML();
				} catch (Exception e) {
					return;
				}
				
				MyRun run = new MyRun(page, title, parser, 0);
				
				// Doing the work on its own thread lets map give up on a page once the join times
				// out.
				Thread thread = new Thread(run);
				thread.start();
				try {
					thread.join(timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// MyRun adds its entry only as its last step, and a run that has not finished
				// within the timeout writes nothing.
				if(!thread.isAlive()) {
					// The list holds zero or one record. Each record is written as the key with
					// the value "\n", so the text output adds a tab, then the newline value, then
					// the record's own line end.
					for(String pattern : run.getPatterns()) {
						context.write(new Text(pattern), new Text("\n"));
					}
				}
				
				if(thread.isAlive()) {
					// MyRun stops at the interrupt if it is still cleaning the page's lines.
					thread.interrupt();
				}
			}
		}
	}
	
	/**
	 * Cleans one page's raw XML on its own thread and stores the result in patterns. The mapper
	 * reads patterns through getPatterns only after the thread has ended.
	 */
	public static final class MyRun implements Runnable {

		private String html;
		private String entity;
		private int gender;
		private List<String> patterns = new ArrayList<>();
		private String name;
		private MaltParserService parser;
		
		public MyRun(String html, String name, MaltParserService parser, int gender) {
			this.html = html;
			this.name = name;
			// The record header uses this entity form: spaces become underscores.
			this.entity = name.replaceAll(" ", "_");
			this.parser = parser;
			this.gender = gender;
		}
		
		@Override
		public void run() {
			
			String text = FileLines.readBetween(html, "<text xml:space=\"preserve\">", "</text>");
			// If no text is found between the two markers, or it is empty, the run adds nothing.
			if (text != null && !text.isEmpty()) {
				
				// Redirect pages produce no record.
				if(text.startsWith("#REDIRECT [["))  return;
				
				// Remove references and related content
				int index = text.indexOf("==See also==");
				// Each cut keeps the text before its heading, and the two cuts run in sequence, so
				// the earlier heading wins. For example, with "See also" at 500 and "Publications"
				// at 300, the text ends at 300. Unescaping comes next so that escaped ref markup
				// becomes "<ref" that removeRefTags can find.
				if(index != -1) {
					text = text.substring(0, index);
				}
				
				index = text.indexOf("==Publications==");
				if(index != -1) {
					text = text.substring(0, index);
				}
				
				// Unescape HTML
				text = StringEscapeUtils.unescapeHtml(text);
				
				// Remove ref tags
				text = removeRefTags(text);
				
				// remove noise lines (lines starting with *, {{, }}, [[, <!--, |)
				text = removeNoiseLines(text);
				
				// Replace wiki links by their display text
				String cleanText = "";
				// start marks the first character not yet copied. Each [[...]] is replaced, padded
				// with spaces, by the part after its first pipe, or by the whole content if it has
				// no pipe. For example, "[[Paris|the capital]] is" becomes " the capital  is". An
				// unclosed "[[" ends the loop, and the rest is copied as it is.
				int start = 0;
				for(int begin = text.indexOf("[[", start); begin != -1; begin = text.indexOf("[[", start)) {
					int end = text.indexOf("]]", begin + 1);
					if(end == -1) break;
					cleanText += text.substring(start, begin);
					String link = text.substring(begin+2, end);
					int pipeIndex = link.indexOf("|");
					if(pipeIndex == -1) {
						cleanText += " " + link + " ";
					}
					else {
						cleanText += " " + link.substring(pipeIndex+1) + " ";
					}
					start = end + 2;
				}
				cleanText += text.substring(start);
				text = cleanText;
				
				// Slightly clean text
				String cleantext = "";
				for(String line : cleanText.split("\n")) {
					// The mapper's interrupt is checked once per line, so an abandoned run returns
					// without adding a record.
					if(Thread.currentThread().isInterrupted()) return;
					cleantext += cleanText(line) + "\n";
				}
				
				// The record is the marker, a tab, the entity and a newline, followed by the
				// cleaned lines. Each cleaned line ends in a newline, and lines that cleanText
				// blanks still leave an empty line.
				patterns.add("[PAGE-START]\t" + entity + "\n" + cleantext);
			}
		}
		
		/**
		 * Keeps every line without one of the listed prefixes, empty lines included. Each kept
		 * line gets "\n", so the result ends with a newline even when the input does not.
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for(String line : text.split("\n")) {
				if(!line.startsWith("*") && !line.startsWith("{{") && !line.startsWith("}}") && !line.startsWith("[[") && !line.startsWith("<!--") && !line.startsWith("|") && !line.startsWith(" |")) {
					res += line + "\n";
				}
			}
			return res;
		}

		/**
		 * Scans for each "<ref" from start. If the text up to the next "/>" holds no "</ref>", the
		 * tag is treated as self-closing. Otherwise everything up to "</ref>" is dropped. Example:
		 * "a<ref>c</ref>d<br/>" finds "/>" at 17 and "</ref>" inside, so it skips to "</ref>" at
		 * 7, and start becomes 13, giving "ad<br/>". "<ref" also matches "<references/>", which is
		 * removed as self-closing.
		 */
		private String removeRefTags(String text) {
			String res = "";
			int start = 0;
			while(true) {
				int begin = text.indexOf("<ref", start);
				if(begin == -1) break;
				
					res += text.substring(start, begin);
				
				// Find the next '/>'
				int end = text.indexOf("/>", begin);
				if(end != -1) {
					// Check if the text between begin and end contain '</ref>'
					String attText = text.substring(begin+1, end);
					if(attText.indexOf("</ref>") == -1) { // No '</ref>' is found
						start = end + 2;
					}
					else { // Find '</ref>' after start index
						end = text.indexOf("</ref>", begin+1);
						start = end + 6;
					}
				}
				else {
					end = text.indexOf("</ref>", begin+1);
					if(end == -1) return res + text.substring(begin);
					start = end + 6;
				}
			}
			if(start < text.length()) {
				res += text.substring(start, text.length());
			}
			return res;
		}
		
		/**
		 * Returns the run's own list. map reads it only after isAlive shows the thread has ended.
		 */
		public List<String> getPatterns() {
			return patterns;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Lines starting with two spaces, "{" or "!" become empty. Templates are cut from "{{" to the
	 * next "}}", so a nested "{{a {{b}} c}}" leaves " c}}".
	 */
	private static String cleanText(String line) {
		if (line.startsWith("  ") || line.startsWith("{") || line.startsWith("!")) return "";
		
		// Remove templates
		String cleanText = "";
		int start = 0;
		for(int begin = line.indexOf("{{", start); begin != -1; begin = line.indexOf("{{", start)) {
			int end = line.indexOf("}}", begin + 1);
			if(end == -1) break;
			cleanText += line.substring(start, begin);
			start = end + 2;
		}
		cleanText += line.substring(start);
		
		// Tags go before the second unescape, so an escaped "&lt;" in the text ends up as a
		// literal "<" and is not taken for a tag.
		cleanText = removeTags(cleanText);
		
		// Unescape HTML
		cleanText = StringEscapeUtils.unescapeHtml(cleanText);
		
		return cleanText;
	}
	
	/**
	 * Drops every character from a '<' through the next '>', both included, so "a<b>c" becomes
	 * "ac". An unclosed '<' drops the rest of the string, and a '>' with no '<' before it is kept.
	 */
	private static String removeTags(String s) {
		String out = "";
		boolean append = true;
		for(int i = 0; i < s.length(); i++) {
			if(s.charAt(i) == '<') append = false;
			if(append) {
				out += s.charAt(i);
			}
			if(s.charAt(i) == '>') {
				append = true;
			}
		}
		return out;
	}
	
	
	/**
	 * ToolRunner applies the generic Hadoop options to conf before calling run, and the process
	 * exits with run's result.
	 */
	public static void main(String[] args) throws Exception {
		
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaFullTextExtraction(), args));
	}
	
	/**
	 * Checks the token at index v, just after the span, and the token at u - 1, just before it.
	 * The result is false if the token after starts with A-Z or a digit or is "'s" or "of", or if
	 * the token before starts with A-Z. A neighbour outside the token range counts as passing, and
	 * an empty token throws on charAt(0).
	 */
	public static boolean isFulfilNounPhrase(
			Map<Pair<Integer, Integer>, String> parsedGraph, int u, int v,
			Tokens tokens) {
		int i = v;
		if (i < tokens.size()) {
			String token = tokens.getToken(i).getOriginal();
			// Not allow any upper case word or number after the matching node,
			// nor "'s" or "of"
			if (WikipediaFullTextExtraction.isUpperOrNumber(token)
					|| token.equalsIgnoreCase("'s") || token.equalsIgnoreCase("of"))
				return false;
		}

		i = u - 1;
		if (i >= 0) {
			String token = tokens.getToken(i).getOriginal();
			if (WikipediaFullTextExtraction.isUpperCase(token))
				return false;
		}
		
		return true;
	}
	
	
	/**
	 * Only ASCII A-Z count, so a token starting with "É" returns false.
	 */
	private static boolean isUpperCase(String s) {
		char ch = s.charAt(0);
		if (ch >= 'A' && ch <= 'Z')
			return true;
		return false;
	}

	private static boolean isUpperOrNumber(String s) {
		char ch = s.charAt(0);
		if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))
			return true;
		return false;
	}
	
	/**
	 * Collects numToken tokens starting at beginToken, so beginToken + numToken must not exceed
	 * tokens.size().
	 */
	public static List<Token> getTokens(int beginToken, int numToken, Tokens allTokens) {
		List<Token> labels = new ArrayList<>();
		for(int i = 0; i < numToken; i++) {
			labels.add(allTokens.getToken(beginToken + i));
		}
		return labels;
	}
}
