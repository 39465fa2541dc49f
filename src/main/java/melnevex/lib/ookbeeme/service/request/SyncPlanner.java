/*
 * A Jackson bean for one chapter row of an audiobook's chapter list that ignores unknown fields.
 * It exposes chapter and file size each through two getters that return the same field.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of an audiobook's chapter list: chapter number, title, duration and file size.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncPlanner {
	/**
	 * The JSON key is chapterId. Both getChapter and getChapterNumber return it, and a reply
	 * without the key gives 0.
	 */
	@JsonProperty("chapterId")
	private int chapter;
	@JsonProperty("title")
	private String title;
	@JsonProperty("duration")
	private long duration;
	@JsonProperty("fileSize")
	private long fileSize;

	public int getChapter() {
		return chapter;
	}

	public int getChapterNumber() {
		return chapter;
	}

	public String getTitle() {
		return title;
	}

	public long getDuration() {
		return duration;
	}

	public long getFileSize() {
		return fileSize;
	}

	/**
	 * Returns the same fileSize as getFileSize.
	 */
	public long getSize() {
		return fileSize;
	}
}
