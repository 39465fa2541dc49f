/*
 * Read-only pair of content id and content URL, filled by Jackson from "contentId" and
 * "contentUrl" since it has no setters.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ContentLinkInfo {
	@JsonProperty("contentId")
	private String contentId;
	@JsonProperty("contentUrl")
	private String contentUrl;

	public String getContentId() {
		return contentId;
	}

	public String getContentUrl() {
		return contentUrl;
	}
}
