/*
 * Holds the display fields of a book offered for sharing. Jackson fills them from the JSON keys
 * named on each field. Fields the reply lacks stay null, and keys the class does not name are
 * skipped.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A book offered for sharing: what the share dialog shows of it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BookShareInfo implements Serializable {
	@JsonProperty("title")
	private String title;
	@JsonProperty("subtitle")
	private String subtitle;
	@JsonProperty("detail")
	private String detail;
	@JsonProperty("imageUrl")
	private String imageUrl;
	@JsonProperty("shareUrl")
	private String shareUrl;

	/**
	 * Jackson needs this no-argument constructor to build the object before it sets the private
	 * fields.
	 */
	public BookShareInfo() {
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getDetail() {
		return detail;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getShareUrl() {
		return shareUrl;
	}
}
