/*
 * Runs a Hadoop job that counts, for each lowercased token, how many Wikipedia articles contain
 * it, plus the number of articles seen. run reads the -input and -output options and configures
 * the job. MyMapper hands each article's raw XML to a MyRun worker thread, which strips refs,
 * templates, tags and link brackets and then tokenizes the text into a per-page set. The mapper
 * writes each token of that set with count 1 only if the worker finished within timeout, and
 * writes "-DOCUMENT-" for every article whose XML could be read. IntSumReducer sums the ones per
 * key.
 */
package tk.calnovan.hadoop;

import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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

import tk.datastructure.Mention;
import tk.datastructure.Name;

/**
 * Counts, for each lowercased token, the number of Wikipedia articles it
 * occurs in, together with the total number of articles ("-DOCUMENT-").
 */
public class WikipediaTokenIdf extends Configured implements Tool {
	/**
	 * Maximum time, in milliseconds, that map waits for one page's worker thread; a page whose
	 * worker has not finished by then writes none of its tokens.
	 */
	public static long timeout = 300000;// 5 minutes in milliseconds for timeout
	public static int lengthThreshold = 100;
	
	private static final String INPUT_OPTION = "input";
    private static final String OUTPUT_OPTION = "output";

	/**
	 * Parses the two options with GnuParser. If both are present, it builds and submits the job
	 * and exits the process with 0 on success or 1 on failure, so it does not return normally on
	 * that path. A parse error returns -1, and so does a missing option, after printing usage.
	 */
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
	    
	    if (cmdline.hasOption(INPUT_OPTION) && cmdline.hasOption(OUTPUT_OPTION)) {
	    	String inputPath = cmdline.getOptionValue(INPUT_OPTION);
	    	String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);
	    	
			// The output key is the token and the value is the summed count, so each output record
			// pairs a token with the number of articles containing it.
			Job job = Job.getInstance(super.getConf(), "extract relations");
			job.setJarByClass(WikipediaTokenIdf.class);

			job.setMapperClass(MyMapper.class);
			job.setReducerClass(IntSumReducer.class);
			job.setOutputKeyClass(Text.class);
			job.setOutputValueClass(IntWritable.class);
			job.setInputFormatClass(WikipediaPageInputFormat.class);

			
			FileInputFormat.addInputPath(job, new Path(inputPath));
			FileOutputFormat.setOutputPath(job, new Path(outputPath));
			

			System.exit(job.waitForCompletion(true) ? 0 : 1);
	    } else{
		      HelpFormatter formatter = new HelpFormatter();
		      formatter.printHelp(this.getClass().getName(), options);
		      ToolRunner.printGenericCommandUsage(System.out);
		      return -1;
	    }
	    return 0;
	}

	/**
	 * Works on each page in a separate thread, so a page that takes too long can be abandoned
	 * after timeout instead of stalling the task.
	 */
	private static class MyMapper extends
			Mapper<LongWritable, WikipediaPage, Text, IntWritable> {
		public void setup(Context context) {
		}

		@Override
		/**
		 * {@inheritDoc}
		 */
			
		public void map(LongWritable key, WikipediaPage p, Context context)
				throws IOException, InterruptedException {
			if (p.isArticle()) {
				// Line breaks in the title are folded to spaces; the title only feeds MyRun's name
				// and entity fields.
				String title = p.getTitle().replaceAll("[\\r\\n]+", " ");

				String page = null;
				try {
					page = p.getRawXML();
				} catch (Exception e) {
					// A page whose XML cannot be read is skipped entirely, including its
					// -DOCUMENT- count.
					return;
				}

				MyRun run = new MyRun(page, title);

				Thread thread = new Thread(run);
				thread.start();
				
				try {
					// join returns when the worker ends or after timeout milliseconds, whichever
					// comes first; an interrupt of the map thread is printed and the page carries
					// on.
					thread.join(timeout);
				} catch (Exception e) {
					e.printStackTrace();
				}

				
				// The patterns set holds each token once per page. This gives document frequency,
				// not term frequency. Only a finished worker's set is written.
				if (!thread.isAlive()) {
					for(String pattern:run.getPatterns()){
						context.write(new Text(pattern), new IntWritable(1));
					}
				}
				
				// Written for every article that reached this point, including redirects, empty
				// pages and timed-out workers that added no tokens, so the reduced -DOCUMENT-
				// value counts articles, not tokenized pages.
				context.write(new Text("-DOCUMENT-"), new IntWritable(1));

				// interrupt stops the worker if it is still cleaning the page's lines. None of its
				// tokens were written.
				if (thread.isAlive()) {
					thread.interrupt();
				}
			}
		}
    }

    /**
     * Reducer for counting.
     */
    public static class IntSumReducer extends Reducer<Text, IntWritable, Text, IntWritable> {
      /**
       * One IntWritable is reused across reduce calls; its value is set anew before each write.
       */
      private IntWritable result = new IntWritable();

      @Override
      public void reduce(Text key, Iterable<IntWritable> values, Context context)
          throws IOException, InterruptedException {
        // Example: key "paris" with values 1, 1, 1 from three articles gives 3.
        int sum = 0;
        for (IntWritable val : values) {
          sum += val.get();
        }
        result.set(sum);
        context.write(key, result);
      }
    }
    
	/**
	 * Worker for one page: the constructor stores the raw XML and the title, run fills patterns,
	 * and the mapper reads getPatterns only after isAlive reports the thread ended, which makes
	 * the worker's writes to the set visible to the mapper.
	 */
	public static final class MyRun implements Runnable {
		private String html = null;
		private String entity = null;
		
		private Set<String> patterns = new HashSet<String>();
		private String name = null;

		public MyRun(String html, String name) {
			this.html = html;
			this.name = name;
			// entity is the title with spaces as underscores, e.g. "New York" becomes "New_York".
			this.entity = name.replaceAll(" ", "_");
		}

		public void run() {
			String text = FileLines.readBetween(html,
					"<text xml:space=\"preserve\">", "</text>");

			// Empty text or a redirect page leaves patterns empty, so the page adds only to
			// -DOCUMENT-.
			if (text == null || text == ""
					|| text.startsWith("#REDIRECT [[")) {
				return;
			}
			
			
			// Everything from a See also heading onward is dropped, then likewise from a
			// Publications heading.
			int index = text.indexOf("==See also==");
			if (index != -1) {
				text = text.substring(0, index);
			}

			index = text.indexOf("==Publications==");
			if (index != -1) {
				text = text.substring(0, index);
			}

			// Markup inside the dump's text element is entity-escaped, so ref and other tags only
			// become searchable after unescaping. Refs are then cut from the whole text before the
			// line split because one ref may span several lines.
			text = StringEscapeUtils.unescapeHtml(text);

			text = removeRefTags(text);
			text = removeNoiseLines(text);

			String cleantext = "";
			// Lines are cleaned one at a time so an interrupt can stop the work between lines.
			String[] lines = text.split("\n");
			for (String line : lines) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}

				cleantext += cleanText(line) + "\n";

			}

			createFactorGraph(cleantext);
		}
		
		/**
		 * Turns wiki links into plain text, tokenizes the result with POS tagging and adds each
		 * token's original form, lowercased, to patterns. The set keeps one entry per distinct
		 * word.
		 */
		private void createFactorGraph(String text) {
			Pair<String, List<Name>> annotated = getAnnotations(text);

			String cleanText = annotated.first;

			Mention centerMention = new Mention();
			centerMention.setCharOffset(-1);

			String mentionStr = this.entity.replace("_", " ");
			// A parenthetical qualifier is cut from the mention, so "Mercury (planet)" gives
			// "Mercury".
			int index = mentionStr.indexOf("(");
			if (index != -1) {
				mentionStr = mentionStr.substring(0, index);
			}

			mentionStr = mentionStr.trim();

			centerMention.setMention(mentionStr);
			centerMention.setGroundTruth(this.entity);

			Tokens allTokens = TokenizerManager.parse("tmpFile", cleanText,
					Tokenizer.type.pos, true);

			for(Token token:allTokens){
				String word = token.getOriginal().toLowerCase();
				patterns.add(word);
			}
		}

		/**
		 * Replaces each [[target]] or [[target|label]] with its visible text and records a Name at
		 * that text's character offset in the output, with the target (spaces as underscores) as
		 * ground truth. Example: the line "[[Paris|the city]] is" gives the text "the city is\n"
		 * and Name("the city", 0) with ground truth "Paris". A "[[" with no later "]]" on the same
		 * line is left as is.
		 */
		private Pair<String, List<Name>> getAnnotations(String cleantext) {
			int offset = 0;
			String text = "";
			List<Name> names = new ArrayList<Name>();

			String[] lines = cleantext.split("\n");
			for (String line : lines) {
				int start = 0;
				int begin = line.indexOf("[[", start);
				while (begin != -1) {
					int end = line.indexOf("]]", begin + 1);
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

			return new Pair<String, List<Name>>(text, names);
		}

		/**
		 * Drops whole lines that start with a list bullet, a template or link bracket, an HTML
		 * comment or a table pipe; each kept line gets a trailing newline.
		 */
		private String removeNoiseLines(String text) {
			String res = "";
			for (String line : text.split("\n")) {
				if (!line.startsWith("*") && !line.startsWith("{{")
						&& !line.startsWith("}}") && !line.startsWith("[[")
						&& !line.startsWith("<!--") && !line.startsWith("|")
						&& !line.startsWith(" |")) {
					res += line + "\n";
				}
			}

			return res;
		}

		/**
		 * Cuts <ref .../> and <ref ...>...</ref> spans. For each "<ref" it looks for the next
		 * "/>". If no "</ref>" lies between them, the tag is self-closing and is skipped through
		 * "/>"; otherwise the span runs to the first "</ref>". Example: "a<ref
		 * name=x/>b<ref>c</ref>d" gives "abd". If neither "/>" nor "</ref>" follows, the rest of
		 * the text from "<ref" on is kept unchanged.
		 */
		private String removeRefTags(String text) {
			String res = "";

			int start = 0;
			int begin = text.indexOf("<ref", start);
			while (begin != -1) {
				res += text.substring(start, begin);

				int end = text.indexOf("/>", begin);
				if (end != -1) {
					String attText = text.substring(begin + 1, end);
					if (attText.indexOf("</ref>") == -1) {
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
				if (end == -1) {
					return res + text.substring(begin);
				}

				start = end + 6;// remove "</ref>"
				begin = text.indexOf("<ref", start);
			}

			if (start < text.length()) {
				res += text.substring(start, text.length());
			}

			return res;
		}
		
		public Set<String> getPatterns() {
			return this.patterns;
		}
		
		public String getName(){
			return this.name;
		}
	}

	

	/**
	 * Blanks lines starting with two spaces, "{" or "!", which the caller keeps as empty lines.
	 * Otherwise it removes each "{{" up to its first "}}", e.g. "a {{b}} c" gives "a  c"; an
	 * unclosed "{{" keeps the rest. It then strips tags and unescapes entities again, which
	 * decodes any that were escaped twice in the dump.
	 */
	private static String cleanText(String line) {
		if (line.startsWith("  ") || line.startsWith("{") || line.startsWith("!")) {
			return "";
		}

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

		return StringEscapeUtils.unescapeHtml(cleanText);
	}

	/**
	 * Drops every character from a '<' through the next '>' inclusive, e.g. "x<br/>y" gives "xy";
	 * a '<' with no '>' after it drops the rest of the string.
	 */
	private static String removeTags(String s) {
		String out = "";
		boolean append = true;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == '<') {
				append = false;
			}

			if (append) {
				out += s.charAt(i);
			}

			if (s.charAt(i) == '>') {
				append = true;
			}
		}

		return out;
	}

	/**
	 * ToolRunner applies generic Hadoop options to conf before calling run with the remaining
	 * arguments.
	 */
	public static void main(String[] args) throws Exception {
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaTokenIdf(), args));
	}

	/**
	 * Returns numToken consecutive tokens starting at index beginToken; the whole range must lie
	 * within allTokens.
	 */
	public static List<Token> getTokens(int beginToken, int numToken,
			Tokens allTokens) {
		List<Token> labels = new ArrayList<Token>();
		for (int i = 0; i < numToken; i++) {
			labels.add(allTokens.getToken(beginToken + i));
		}
		
		return labels;
	}
}
