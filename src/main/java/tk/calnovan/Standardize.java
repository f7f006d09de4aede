package tk.calnovan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Standardize {

	private static final Pattern UNICODE_ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

	/**
	 * Conflates spelling variants of a mention that differ only in white space: runs of spaces,
	 * tabs and line breaks become one space, and the ends are trimmed.
	 */
	public static String conflateMention(String mention) {
		return mention.trim().replaceAll("\\s+", " ");
	}

	/**
	 * Turns "\\uXXXX" escapes in an entity name into the characters they stand for; a name
	 * without escapes is returned as it is.
	 */
	public static String unicodeConverter(String s) {
		Matcher m = UNICODE_ESCAPE.matcher(s);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
