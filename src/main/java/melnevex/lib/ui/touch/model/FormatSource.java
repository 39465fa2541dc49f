/*
 * Adds to IssueInfo the item's content type, publish date, format checks and JSON form, plus
 * setters that record how far the cover and the content have downloaded.
 */
package melnevex.lib.ui.touch.model;

import java.util.Date;

import org.json.JSONObject;

import melnevex.lib.data.type.ContentType;

/**
 * A library item that can be downloaded and opened in one of its formats.
 */
public interface FormatSource extends IssueInfo {
	ContentType getContentType();
	Date getIssuePublishDate();
	boolean isPDFFormat();
	boolean isEpubFormat();
	boolean isIxvavelFormat();
	boolean isDisney();
	boolean isViewFromDetailPage();
	JSONObject parseToJson();
	int getCurrentCoverPercent();
	void setCurrentCoverSize(int size);
	void setCurrentContentSize(int size);
	void setMaxCoverSize(int size);
	void setMaxContentSize(int size);
	void setIsDownloadedCover(boolean downloaded);
	void setIsDownloadedContent(boolean downloaded);
	/**
	 * Empty by default, so kinds that keep no progress listener need not override it.
	 */
	default void clearProgressDownloadListener() {
	}
}
