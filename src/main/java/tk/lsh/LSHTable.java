package tk.lsh;

import gnu.trove.map.hash.TObjectIntHashMap;

public class LSHTable {

	/**
	 * Jaccard similarity of two counters, counting repeats: the sum of the smaller counts over the
	 * sum of the larger ones. For counts of 1 this is |A and B| / |A or B|, e.g. {michael, amott}
	 * and {michael, jackson} give 1/3. Two empty counters give 0.
	 */
	public static double getExactJaccard(TObjectIntHashMap<String> a, TObjectIntHashMap<String> b) {
		double min = 0;
		double max = 0;
		for (String key : a.keySet()) {
			min += Math.min(a.get(key), b.get(key));
			max += Math.max(a.get(key), b.get(key));
		}
		for (String key : b.keySet()) {
			if (!a.containsKey(key)) {
				max += b.get(key);
			}
		}
		return max == 0 ? 0 : min / max;
	}

	/** The smallest prime at least n, e.g. 1000000007 for 999999999. */
	public static long getPrime(int n) {
		for (long p = Math.max(n, 2);; p++) {
			boolean prime = true;
			for (long d = 2; d * d <= p && prime; d++) {
				prime = p % d != 0;
			}
			if (prime) {
				return p;
			}
		}
	}
}
