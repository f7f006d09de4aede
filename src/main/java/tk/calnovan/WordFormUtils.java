package tk.calnovan;

public class WordFormUtils {

	/**
	 * True when the word starts with an upper-case letter, as a capitalised adjective does.
	 */
	public static boolean isUpperCase(String word) {
		return !word.isEmpty() && Character.isUpperCase(word.charAt(0));
	}
}
