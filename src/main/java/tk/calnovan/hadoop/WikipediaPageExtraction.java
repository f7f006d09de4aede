/*
 * Runs a Hadoop job over a Wikipedia XML dump and writes the raw XML of articles whose title
 * equals one fixed name, ignoring case. main passes the arguments through ToolRunner to run, which
 * requires input and output paths, configures the page input format and waits for the job. The
 * mapper drops every non-article and every other title, then writes the page's XML as the key and
 * its title as the value. No reducer is set, so the identity Reducer writes what the mapper emits,
 * sorted by key.
 */
package tk.calnovan.hadoop;

import edu.umd.cloud9.collection.wikipedia.WikipediaPage;
import edu.umd.cloud9.collection.wikipedia.WikipediaPageInputFormat;

import java.io.IOException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Implementing Tool lets ToolRunner fold generic Hadoop options into getConf before run starts.
 */
public class WikipediaPageExtraction extends Configured implements Tool {

	public static long timeout = 300000;
	
	public static int lengthThreshold = 100;
	
	
	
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

		// Both options must be present. Otherwise the usage text is printed and -1 becomes the
		// exit code.
		if (!cmdline.hasOption(INPUT_OPTION)
				|| !cmdline.hasOption(OUTPUT_OPTION)) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			return -1;
		}

		String inputPath = cmdline.getOptionValue(INPUT_OPTION);
		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);

		Job job = Job.getInstance(super.getConf(), "extract relations");
		job.setJarByClass(WikipediaPageExtraction.class);

		job.setMapperClass(MyMapper.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		// Each map call receives one whole WikipediaPage, not a text line.
		job.setInputFormatClass(WikipediaPageInputFormat.class);
		FileInputFormat.addInputPath(job, new Path(inputPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		// The JVM exits here with 0 if the job succeeded and 1 otherwise.
		System.exit(job.waitForCompletion(true) ? 0 : 1);
		return 0;
	}
	
	private static class MyMapper extends Mapper<LongWritable, WikipediaPage, Text, Text> {
		
		/**
		 * The mapper keeps no state, so setup has nothing to prepare.
		 */
		public void setup(Context context) {
			
		}
		
		@Override
		public void map(LongWritable key, WikipediaPage p, Context context) throws IOException,
				InterruptedException {
			
			if (p.isArticle()) {
				
				// Line breaks are collapsed first, so a title split as "X\r\nY" is compared as "X
				// Y".
				String title = p.getTitle().replaceAll("[\\r\\n]+", " ");
				
				// The comparison ignores case, so any capitalisation of the fixed title passes.
				if(!title.equalsIgnoreCase("Amy Winehouse")) {
					return;
				}
				
				String page;

				try {
					// A page whose XML cannot be read is skipped.
					page = p.getRawXML();
				} catch (Exception e) {
					return;
				}
				
				// The text output writes the XML, then a tab, then the title, and the XML may
				// itself span many lines.
				context.write(new Text(page), new Text(title));
			}
		}
	}
	
	public static void main(String[] args) throws Exception {
		
		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new WikipediaPageExtraction(), args));
	}
}
