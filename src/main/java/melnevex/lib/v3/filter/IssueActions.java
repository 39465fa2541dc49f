/*
 * Groups static operations that take MagazineIssueInfo items or a FilterState; the class holds no
 * state, so callers use it statically.
 */
package melnevex.lib.v3.filter;

import java.util.List;

import melnevex.lib.v3.data.MagazineIssueInfo;

public class IssueActions {
	public IssueActions() {
	}

	public static void selectIssue(MagazineIssueInfo issue) {
	}

	public static void selectIssues(List<MagazineIssueInfo> issues) {
	}

	public static void markIssueRead(MagazineIssueInfo issue) {
	}

	public static void removeIssue(MagazineIssueInfo issue) {
	}

	public static void restoreIssue(MagazineIssueInfo issue) {
	}

	public static void applyFilter(FilterState filterState) {
	}
}
