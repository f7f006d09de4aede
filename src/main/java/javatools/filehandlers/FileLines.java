package javatools.filehandlers;

public class FileLines {

	/**
	 * The text between the first begin marker and the end marker after it, or null when either
	 * marker is missing.
	 */
	public static String readBetween(String text, String begin, String end) {
		int start = text.indexOf(begin);
		if (start == -1) {
			return null;
		}
		start += begin.length();
		int stop = text.indexOf(end, start);
		if (stop == -1) {
			return null;
		}
		return text.substring(start, stop);
	}
}
