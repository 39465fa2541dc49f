/*
 * Describes one rectangular link region on a message image, given by top, left, width and height,
 * plus the URL it opens. It is bound from JSON and is Serializable so it travels with Message2.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MessageImageLink implements Serializable {
	
	private static final long serialVersionUID = 1077472236540267260L;
	
	@JsonProperty("top")
	private int top;
	
	@JsonProperty("left")
	private int left;
	
	@JsonProperty("width")
	private int width;
	
	@JsonProperty("height")
	private int height;
	
	/**
	 * Starts as an empty string so a missing JSON key still leaves a non-null value, but an
	 * explicit JSON null overrides it.
	 */
	@JsonProperty("linkUrl")
	private String linkUrl = "";

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

}
