/*
 * Orders MagazineInfo by sort index ascending when the mode equals SORT_BY_INDEX, which is the
 * default. Every other mode compares by name, ranking the first character's class, Thai before
 * Latin before other, and then the raw strings.
 */
package melnevex.lib.sort;

import java.util.Comparator;

import melnevex.lib.data.MagazineInfo;

public class MagazineComparator implements Comparator {
	public static int SORT_BY_INDEX = 0;
	public static int SORT_BY_NAME = 1;
	
	public int compare(Object o1, Object o2) {
		return compareMagazines((MagazineInfo) o1, (MagazineInfo) o2);
	}
	
	public int compareMagazines(MagazineInfo lhs, MagazineInfo rhs) {
		if (sortMode == SORT_BY_INDEX) {
			int index1 = lhs.getSortIndex();
			int index2 = rhs.getSortIndex();
			int res = 0;
			// Explicit comparisons keep the result to -1, 0 or 1.
			if (index1 < index2) {
				res = -1;
			}
			else if (index1 > index2) {
				res = 1;
			}
			return res;
		}
		else {
			return compareByName(lhs, rhs);
		}
			
	}
	
	
	/**
	 * Starts equal to SORT_BY_INDEX's initial value of 0.
	 */
	private int sortMode = 0;

	// character classes
	private static final int CHAR_THAI = 0;
	private static final int CHAR_LATIN = 1;
	private static final int CHAR_OTHER = 2;

	// return char class as int
	private final int charClass(char c) {
		if (c >= '\u0E01' && c <= '\u0E5B')
			return CHAR_THAI;
		if (c >= 'A' && c <= 'Z')
			return CHAR_LATIN;
		if (c >= 'a' && c <= 'z')
			return CHAR_LATIN;
		return CHAR_OTHER;
	}
	
	private int compareByName(MagazineInfo lhs, MagazineInfo rhs) {
		// Not case-folded, so "Zoo" sorts before "apple" because uppercase letters have lower char
		// values. Names must be non-empty for charAt(0).
		String s1 = lhs.getMagazineName();
		String s2 = rhs.getMagazineName();
		int cc1 = charClass(s1.charAt(0));		
		int cc2 = charClass(s2.charAt(0));		
		if (cc1 == cc2) {
			return s1.compareTo(s2); 
		}
		else {
			return (cc1 < cc2 ? -1 : 1);
		}
	}
	
	public void setSortMode(int mode) {
		sortMode = mode;
	}
}
