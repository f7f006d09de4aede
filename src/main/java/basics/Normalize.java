package basics;

import java.text.Normalizer;

public class Normalize {

	/**
	 * The canonical (NFC) Unicode form of a mention, so that composed and decomposed accents give
	 * the same dictionary key. ASCII text is left as it is.
	 */
	public static String string(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFC);
	}
}
