package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One chapter of an audiobook as the download reply gives it: the chapter number, the file URL,
 * the key the file is read with and the content revision. Title and duration come along too.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ChapterInfo {
	@JsonProperty("chapter")
	private int chapter;
	@JsonProperty("title")
	private String title;
	@JsonProperty("duration")
	private long duration;
	@JsonProperty("url")
	private String url;
	@JsonProperty("key")
	private String key;
	@JsonProperty("revision")
	private int revision;

	public int getChapter() {
		return chapter;
	}

	public int getNumber() {
		return chapter;
	}

	public String getTitle() {
		return title;
	}

	public long getDuration() {
		return duration;
	}

	public String getUrl() {
		return url;
	}

	public String getChapterUrl() {
		return url;
	}

	public String getKey() {
		return key;
	}

	public String getMkey() {
		return key;
	}

	public int getRevision() {
		return revision;
	}
}
