package javatools.util;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	/**
	 * A writer of the named file in UTF-8; the file is replaced, its folder must exist.
	 */
	public static BufferedWriter getBufferedUTF8Writer(String file) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
	}
}
