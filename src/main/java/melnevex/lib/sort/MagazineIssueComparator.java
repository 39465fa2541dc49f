/*
 * Orders MagazineIssueInfo by one of four modes set through setSortMode, which defaults to date:
 * newest issue date first, lowercased name, ascending sort index, or author. Name and author
 * compare the class of the first character before the strings, with other before Thai before
 * Latin. An unrecognized mode returns 0 for every pair.
 */
package melnevex.lib.sort;

import java.util.Comparator;
import java.util.Date;

import melnevex.lib.data.MagazineIssueInfo;

public class MagazineIssueComparator implements Comparator {
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_DATE = 1;
	public static final int SORT_BY_INDEX = 2;
	public static final int SORT_BY_AUTHOR = 3;

	@Override
	public int compare(Object o1, Object o2) {
		return compareIssues((MagazineIssueInfo) o1, (MagazineIssueInfo) o2);
	}

	public int compareIssues(MagazineIssueInfo lhs, MagazineIssueInfo rhs) {
		int result = 0;
		if (sortMode == SORT_BY_DATE) {
			result = compareByDate(lhs, rhs);
		}
		else if (sortMode == SORT_BY_NAME) {
			result = compareByName(lhs, rhs); 
		}
		else if (sortMode == SORT_BY_INDEX) {
				result = compareByIndex(lhs, rhs); 
		}
		else if (sortMode == SORT_BY_AUTHOR) {
					result = compareByAuthor(lhs, rhs); 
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
		if (c >= '\u0E01' && c <= '\u0E5B')
			return CHAR_THAI;
		if (c >= 'A' && c <= 'Z')
			return CHAR_LATIN;
		if (c >= 'a' && c <= 'z')
			return CHAR_LATIN;
		return CHAR_OTHER;
	}
	
	private int compareByIndex(MagazineIssueInfo lhs, MagazineIssueInfo rhs) {
		int index1 = lhs.getSortIndex();
		int index2 = rhs.getSortIndex();
		// Explicit comparisons rather than subtraction, so indexes such as Integer.MIN_VALUE and 1
		// cannot overflow into the wrong sign.
		return index1 < index2 ? -1 : (index1 > index2 ? 1 : 0);
	}
	
	
	private int compareByName(MagazineIssueInfo lhs, MagazineIssueInfo rhs) {
		// Lowercased so "Apple" and "apple" fall in the same order and class.
		String s1 = lhs.getMagazineName().toLowerCase();
		String s2 = rhs.getMagazineName().toLowerCase();
		int cc1 = charClass(s1.charAt(0));		
		int cc2 = charClass(s2.charAt(0));		
		if (cc1 == cc2) {
			return s1.compareTo(s2); 
		}
		else {
			return (cc1 < cc2 ? -1 : 1);
		}

	}
	
	private int compareByAuthor(MagazineIssueInfo lhs, MagazineIssueInfo rhs) {
		// Authors are compared case-sensitively, unlike names.
		String s1 = lhs.getAuthor(); 
		String s2 = rhs.getAuthor();

		// An empty author sorts before any non-empty one and ties with another empty author. This
		// check also keeps charAt(0) away from empty strings.
		if (s1.length() == 0)
			return s2.length() == 0 ? 0 : -1;
		if (s2.length() == 0)
			return 1;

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
	 * Newest first. Issues without a date sort after all others.
	 */
	private int compareByDate(MagazineIssueInfo lhs, MagazineIssueInfo rhs) {
		Date d1 = lhs.getIssueDate();
		Date d2 = rhs.getIssueDate();
		if (d1 != null && d2 != null) {
			// Reversed so a later issue date returns a negative value and comes first.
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
