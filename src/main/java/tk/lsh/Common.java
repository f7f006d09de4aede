package tk.lsh;

import gnu.trove.map.hash.TObjectIntHashMap;

/**
 * Counters of the parts of a name, compared by LSHTable.getExactJaccard. Names are lower-cased and
 * underscores count as spaces, so "Michael_Amott" and "Michael Amott" give the same counter.
 */
public class Common {

	/** Counts of the character trigrams of the name; a name shorter than three characters is its own one gram. */
	public static TObjectIntHashMap<String> getCounter(String s) {
		String name = s.toLowerCase().replace('_', ' ');
		TObjectIntHashMap<String> counter = new TObjectIntHashMap<>();
		if (name.length() < 3) {
			counter.adjustOrPutValue(name, 1, 1);
		}
		for (int i = 0; i + 3 <= name.length(); i++) {
			counter.adjustOrPutValue(name.substring(i, i + 3), 1, 1);
		}
		return counter;
	}

	/** Counts of the words of the name; anything but letters and digits separates words. */
	public static TObjectIntHashMap<String> getCounterAtTokenLevel(String s) {
		TObjectIntHashMap<String> counter = new TObjectIntHashMap<>();
		for (String token : s.toLowerCase().split("[^\\p{L}\\p{N}]+")) {
			if (!token.isEmpty()) {
				counter.adjustOrPutValue(token, 1, 1);
			}
		}
		return counter;
	}
}
