/*
 * Orders UserLibraryInfo entries by a mode set through setSortMode, which defaults to date. Name
 * mode first ranks the class of the first lowercased character, other before Thai before Latin,
 * then compares the whole strings. Date mode parses date strings and puts the newest first. Index
 * mode, author mode and unknown modes report every pair as equal.
 */
package melnevex.lib.sort;

import java.util.Comparator;
import java.util.Date;

import melnevex.lib.AppUtils;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

public class EntryComparator implements Comparator {
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_INDEX = 2;
	public static final int SORT_BY_AUTHOR = 3;

	@Override
	public int compare(Object o1, Object o2) {
		// Both arguments must be UserLibraryInfo, or the cast throws.
		return compareEntries((UserLibraryInfo) o1, (UserLibraryInfo) o2);
	}

	public int compareEntries(UserLibraryInfo lhs, UserLibraryInfo rhs) {
		int result = 0;
		if (sortMode == SORT_BY_DATE) {
			result = compareByDate(lhs, rhs);
		}
		else if (sortMode == SORT_BY_NAME) {
			result = compareByName(lhs, rhs); 
		}
		else if (sortMode == SORT_BY_INDEX) {
				result = 0; 
		}
		else if (sortMode == SORT_BY_AUTHOR) {
					result = 0; 
		}
		return result;
	}
	
	private int sortMode = SORT_BY_DATE;

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}
	
	// character classes
	private static final int CHAR_OTHER = 0;
	private static final int CHAR_THAI = 1;
	private static final int CHAR_LATIN = 2;
	
	// return char class as int
	private final int charClass(char c) {
		// Anything outside these three ranges, such as digits or punctuation, counts as other.
		if (c >= '\u0E01' && c <= '\u0E5B')
			return CHAR_THAI;
		if (c >= 'A' && c <= 'Z')
			return CHAR_LATIN;
		if (c >= 'a' && c <= 'z')
			return CHAR_LATIN;
		return CHAR_OTHER;
	}
	
	private int compareByName(UserLibraryInfo lhs, UserLibraryInfo rhs) {
		String s1 = lhs.getMagazineName().toLowerCase();
		String s2 = rhs.getMagazineName().toLowerCase();
		// The name must be non-empty for charAt(0). For example, "1st" (other, 0) sorts before a
		// Thai name (1), which sorts before "zebra" (Latin, 2).
		int cc1 = charClass(s1.charAt(0));		
		int cc2 = charClass(s2.charAt(0));		
		if (cc1 == cc2) {
			return s1.compareTo(s2); 
		}
		else {
			return (cc1 < cc2 ? -1 : 1);
		}
	}
	
	/**
	 * Both dates are parsed from strings in this pattern. Entries whose parse gives null sort
	 * after all others; otherwise the newest comes first.
	 */
	private int compareByDate(UserLibraryInfo lhs, UserLibraryInfo rhs) {
		Date d1 = AppUtils.reparseDate(lhs.getDateString(), "dd/MM/yyyy HH:mm:ss");
		Date d2 = AppUtils.reparseDate(rhs.getDateString(), "dd/MM/yyyy HH:mm:ss");
		if (d1 != null && d2 != null) {
			// Reversed so later dates come first: 05/03/2021 sorts before 01/01/2020.
			return d2.compareTo(d1);
		}
		else if (d1 != null) {
			return -1;
		}
		else if (d2 != null) {
			return 1;
		}
		else {
			return 0;
		}
	}
}
