/*
 * Holds a long key and an int value that never change after construction. Pairs order by key, then
 * value, and equal on both fields.
 */
package jallelix;

import java.io.Serializable;

public class LingFeature implements Comparable<LingFeature>, Serializable {
	private static final long serialVersionUID = -1710867494684093410L;
	
	private long key;
	private int val;
	
	public LingFeature(long key, int val) {
		this.key = key;
		this.val = val;
	}
	
	public long getKey() {
		return key;
	}
	
	public int getVal() {
		return val;
	}
	
	@Override
	public int hashCode() {
		// Only the low 32 bits of key enter the hash, so distinct keys can collide; equal pairs
		// still hash equally.
		return (int)key * 1000 + val;
	}
	
	@Override
	public int compareTo(LingFeature lf) {
		if(key < lf.key) return -1;
		if(key > lf.key) return 1;
		
		if(val < lf.val) return -1;
		if(val > lf.val) return 1;
		
		return 0;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof LingFeature) {
			LingFeature lf = (LingFeature)o;
			return (key == lf.key) && (val == lf.val);
		}
		return false;
	}
}
