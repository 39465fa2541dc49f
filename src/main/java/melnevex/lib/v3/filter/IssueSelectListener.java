/*
 * Single-method callback that is given a MagazineIssueInfo when an issue is selected.
 */
package melnevex.lib.v3.filter;

import melnevex.lib.v3.data.MagazineIssueInfo;

public interface IssueSelectListener {
	void onIssueSelected(MagazineIssueInfo issue);
}
