/*
 * Holds an int key and value that sort by key, then by value, and are equal only when both match.
 */
package jallelix;

import java.io.Serializable;

public class TokenFeature implements Comparable<TokenFeature>, Serializable {

	private static final long serialVersionUID = -7990876386884399093L;

	private int key;
	private int val;
	
	public TokenFeature(int key, int val) {
		this.key = key;
		this.val = val;
	}
	
	/**
	 * @return the key
	 */
	public int getKey() {
		return key;
	}

	/**
	 * @return the val
	 */
	public int getVal() {
		return val;
	}

	@Override
	public int hashCode() {
		// Equal pairs always hash alike, but different pairs can share a hash, e.g. (1,0) and
		// (0,1000) both give 1000.
		return key * 1000 + val;
	}

	@Override
	public int compareTo(TokenFeature lf) {
		// Value only breaks ties, so (2,9) sorts before (3,0).
		if (key < lf.key) return -1;
		if (key > lf.key) return 1;
		if (val < lf.val) return -1;
		if (val > lf.val) return 1;
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof TokenFeature) {
			TokenFeature lf = (TokenFeature)o;
			return (this.key == lf.key && this.val == lf.val);
		}
		return false;
	}
}
