package testutil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a program's main in its own JVM from the project root, as the README does, since the
 * Hadoop tools end in System.exit.
 */
public class Programs {

	/** Exit code of the program; its standard output and error go to the returned log file. */
	public static int run(File log, String mainClass, String... args) throws Exception {
		return runIn(null, null, log, mainClass, args);
	}

	/** As run, but started in the folder dir (null: the project root), reading input (if not null). */
	public static int runIn(File dir, File input, File log, String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		for (String arg : args) {
			command.add(arg);
		}
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log);
		if (input != null) {
			pb.redirectInput(input);
		}
		return pb.start().waitFor();
	}

	/** The lines of every part file a job wrote to the folder. */
	public static List<String> output(File folder) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (File f : folder.listFiles()) {
			if (f.getName().startsWith("part-")) {
				lines.addAll(Files.readAllLines(f.toPath(), StandardCharsets.UTF_8));
			}
		}
		return lines;
	}
}
