/*
 * A Jackson bean for one audiobook that ignores unknown fields. Every field is a String, the id
 * included, and each field has a getter and a setter.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An audiobook of the store: its id (as text), title, author and cover.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AudioBookInfo {
	@JsonProperty("audioId")
	private String audioId;
	@JsonProperty("title")
	private String title;
	@JsonProperty("author")
	private String author;
	@JsonProperty("coverUrl")
	private String coverUrl;

	public String getAudioId() {
		return audioId;
	}

	/**
	 * Returns the same audioId field as getAudioId, so setAudioId changes what both return.
	 */
	public String getItemId() {
		return audioId;
	}

	public void setAudioId(String audioId) {
		this.audioId = audioId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
}
