package jallelix;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.Settings;
import tk.calnovan.Utils;

/**
 * Gazetteer, country and nationality lists for the NER and NED features. Each table is loaded
 * from its tab-separated file on first use; if loading fails the trace is printed and the table
 * stays as far as it was read.
 */
public class BNEDStore {

	private static Map<String, Set<String>> gazetteer;
	private static Set<String> countries;
	private static Set<String> nationalities;

	/**
	 * Labels of a surface form (case-sensitive), or null when it is not in Settings.GAZETTEER
	 * (lines "surface\tLABEL[\tLABEL]..."). Callers add to the returned set, so it is a copy.
	 */
	public static Set<String> getLabels(String token) {
		if (gazetteer == null)
			loadGazetteer();
		Set<String> labels = gazetteer.get(token);
		return labels == null ? null : new HashSet<String>(labels);
	}

	/**
	 * Country names from column 2 of Settings.COUNTRY_DICTIONARY ("code\tName"). Case is ignored
	 * and "_" matches a space, so "SWEDEN" and "United_States" both match.
	 */
	public static boolean isCountry(String name) {
		if (countries == null)
			countries = loadColumn(Settings.COUNTRY_DICTIONARY, 1);
		return name != null && countries.contains(key(name));
	}

	/**
	 * Nationality words from column 1 of Settings.NATIONALITY_DICTIONARY ("Swedish\tSweden");
	 * case is ignored as in isCountry.
	 */
	public static boolean isNationality(String mention) {
		if (nationalities == null)
			nationalities = loadColumn(Settings.NATIONALITY_DICTIONARY, 0);
		return mention != null && nationalities.contains(key(mention));
	}

	private static String key(String s) {
		return s.replace('_', ' ').trim().toUpperCase();
	}

	private static synchronized void loadGazetteer() {
		if (gazetteer != null)
			return;
		Map<String, Set<String>> map = new HashMap<String, Set<String>>();
		for (String[] fields : read(Settings.GAZETTEER)) {
			Set<String> labels = map.get(fields[0]);
			if (labels == null) {
				labels = new HashSet<String>();
				map.put(fields[0], labels);
			}
			for (int i = 1; i < fields.length; i++) {
				if (!fields[i].isEmpty())
					labels.add(fields[i]);
			}
		}
		gazetteer = map;
	}

	private static synchronized Set<String> loadColumn(String path, int column) {
		Set<String> res = new HashSet<String>();
		for (String[] fields : read(path)) {
			if (fields.length > column)
				res.add(key(fields[column]));
		}
		return res;
	}

	/** The tab-separated fields of each non-blank line. */
	private static List<String[]> read(String path) {
		List<String[]> res = new ArrayList<String[]>();
		try {
			for (String line : Utils.getContent(path)) {
				if (!line.trim().isEmpty())
					res.add(line.split("\t"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}
}
