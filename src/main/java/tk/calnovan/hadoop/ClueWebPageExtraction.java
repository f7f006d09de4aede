/*
 * Runs a map-only Hadoop job over text lines. It keeps each line whose second tab-separated field
 * starts with one fixed URL prefix and writes that whole line unchanged. main hands the arguments
 * to ToolRunner, which moves generic Hadoop options into the Configuration and then calls run. run
 * reads the input and output paths from the command line, builds the job and blocks until the job
 * ends.
 */
package tk.calnovan.hadoop;

import java.io.IOException;
import java.util.Arrays;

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
import org.apache.log4j.Logger;

/**
 * Implementing Tool lets ToolRunner apply options such as -D to the Configuration that getConf
 * returns inside run.
 */
public class ClueWebPageExtraction extends Configured implements Tool {

	private static final Logger LOG = Logger
			.getLogger(ClueWebPageExtraction.class);

	public static final String PATH_OPTION = "path";

	public static final String OUTPUT_OPTION = "output";
	
	/**
	 * No input format is set, so the default text input is used: the key is the line's byte offset
	 * and the value is the line.
	 */
	private static class MyMapper extends
			Mapper<LongWritable, Text, Text, Text> {

		@Override
		public void map(LongWritable key, Text doc, Context context)
				throws IOException, InterruptedException {
			
			String text = doc.toString();
			String[] fields = text.split("\t");
			// A line without a tab has no second field and is skipped.
			if(fields.length > 1 && fields[1].startsWith("http://www.biography.com/")) {
				// The value is an empty Text rather than NullWritable, so the default text output
				// writes the key, then a tab, then nothing. Each output line is the input line
				// with a trailing tab.
				context.write(doc, new Text());
			}
		}
	}

	@SuppressWarnings("static-access")
	@Override
	public int run(String[] args) throws Exception {

		Options options = new Options();

		options.addOption(OptionBuilder
				.withArgName("path")
				.hasArg()
				.withDescription(
						"path: base path for 'original', actual path for 'repacked'")
				.create(PATH_OPTION));
		options.addOption(OptionBuilder.withArgName("path").hasArg()
				.withDescription("extract biography pages").create(OUTPUT_OPTION));

		CommandLine cmdline;
		CommandLineParser parser = new GnuParser();
		// A parse error prints the usage text and returns -1, and main passes that to System.exit.
		try {
			cmdline = parser.parse(options, args);
		} catch (ParseException exp) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(this.getClass().getName(), options);
			ToolRunner.printGenericCommandUsage(System.out);
			System.err.println("Error parsing command line: " + exp.getMessage());
			return -1;
		}
		
		Job job = Job.getInstance(super.getConf(), "extract clueweb pages");
		job.setJarByClass(ClueWebPageExtraction.class);

		// With zero reducers there is no shuffle or sort, and each map task writes its own output
		// file in input order.
		job.setNumReduceTasks(0);

		job.setMapperClass(MyMapper.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(Text.class);

		String path = cmdline.getOptionValue(PATH_OPTION);
		FileInputFormat.addInputPath(job, new Path(path));

		String outputPath = cmdline.getOptionValue(OUTPUT_OPTION);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		LOG.info("Tool name: " + ClueWebPageExtraction.class.getSimpleName());
		LOG.info(" - path: " + path);

		// waitForCompletion(true) reports progress while the job runs. The JVM then exits with 0
		// on success or 1 on failure.
		System.exit(job.waitForCompletion(true) ? 0 : 1);
		return 0;
	}

	public static void main(String[] args) throws Exception {
		LOG.info("Running " + ClueWebPageExtraction.class.getCanonicalName()
				+ " with args " + Arrays.toString(args));

		Configuration conf = new Configuration();
		System.exit(ToolRunner.run(conf, new ClueWebPageExtraction(), args));
	}
}
