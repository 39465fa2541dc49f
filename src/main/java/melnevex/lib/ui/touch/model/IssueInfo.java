package melnevex.lib.ui.touch.model;

import melnevex.lib.format.FileFormat;

/**
 * What the readers and shelves show of one issue or book.
 */
public interface IssueInfo {
	String getIssueCode();
	String getMagazineCode();
	String getMagazineName();
	String getName();
	String getTitle();
	String getAuthor();
	int getKind();
	String getDisplayTitleReader();
	int getMagazineIssueType();
	boolean isInvert();
	boolean isSample();
	int getCurrentContentPercent();
	FileFormat getActiveFormat();
}
