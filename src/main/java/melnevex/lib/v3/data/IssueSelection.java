package melnevex.lib.v3.data;

import java.util.ArrayList;
import java.util.List;

public class IssueSelection
{
	private List<MagazineIssueInfo> issues = new ArrayList<MagazineIssueInfo>();
	private MagazineIssueInfo selectedIssue;

	/**
	 * @param issues the issues to set
	 */
	public void setIssues(List<MagazineIssueInfo> issues) {
		// Keeps the caller's list itself, so later changes to it show here. selectedIssue need not
		// be in this list.
		this.issues = issues;
	}
	/**
	 * @return the issues
	 */
	public List<MagazineIssueInfo> getIssues() {
		return issues;
	}
	/**
	 * @param selectedIssue the selectedIssue to set
	 */
	public void setSelectedIssue(MagazineIssueInfo selectedIssue) {
		this.selectedIssue = selectedIssue;
	}
	/**
	 * @return the selectedIssue
	 */
	public MagazineIssueInfo getSelectedIssue() {
		return selectedIssue;
	}




}
