/*
 * Orders GroupMagazineIssueInfo groups using only the first entry of each group's list, which must
 * exist. Date mode, the default, puts the newest year and month first. Name mode puts
 * other-initial names first, then Latin, then Thai, and compares uppercased strings within a
 * class. Any other mode returns 0.
 */
package melnevex.lib.sort;

import java.util.Comparator;

import melnevex.lib.data.GroupMagazineIssueInfo;

public class GroupIssueComparator implements Comparator {
	public static final int SORT_BY_NAME = 0;
	public static final int SORT_BY_DATE = 1;

	@Override
	public int compare(Object o1, Object o2) {
		return compareGroups((GroupMagazineIssueInfo) o1, (GroupMagazineIssueInfo) o2);
	}

	public int compareGroups(GroupMagazineIssueInfo lhs, GroupMagazineIssueInfo rhs) {
		int result = 0;
		if (sortMode == SORT_BY_DATE) {
			result = compareByDate(lhs, rhs);
		}
		else if (sortMode == SORT_BY_NAME) {
			result = compareByName(lhs, rhs); 
		}
		return result;
	}
	
	private int sortMode = SORT_BY_DATE;

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}
	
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
	
	private int compareByName(GroupMagazineIssueInfo lhs, GroupMagazineIssueInfo rhs) {
		// Uppercased, so case does not affect order within a class.
		String s1 = lhs.getListInfo().get(0).getMagazineName().toUpperCase();
		String s2 = rhs.getListInfo().get(0).getMagazineName().toUpperCase();
		// With Thai 0, Latin 1 and other 2, the higher class sorts first. A Thai name (0) against
		// a Latin one (1) returns 1, placing the Thai one after.
		int cc1 = charClass(s1.charAt(0));		
		int cc2 = charClass(s2.charAt(0));		
		if (cc1 != cc2) {
			// Thai chars are always bigger!
			return (cc1 > cc2 ? -1 : 1);
		}
		else {
			return s1.compareTo(s2);
		}
	}
		
	private int compareByDate(GroupMagazineIssueInfo lhs, GroupMagazineIssueInfo rhs) {
		// compare year first , then month
		int y1 = lhs.getListInfo().get(0).getIssueDate().getYear();
		// Only the year and month are compared, so two issues from the same month tie whatever
		// their days.
		int y2 = rhs.getListInfo().get(0).getIssueDate().getYear();
		int m1 = lhs.getListInfo().get(0).getIssueDate().getMonth();
		int m2 = rhs.getListInfo().get(0).getIssueDate().getMonth();

		if (y1 > y2) {
			return -1;
		}
		else if (y1 < y2) {
			return 1;
		}
		else if (m1 > m2) {
			// Same year: March (2) against November (10) returns 1, so November comes first.
			return -1;
		}
		else if (m1 < m2) {
			return 1;
		}
		else
			return 0;
	}	
}
