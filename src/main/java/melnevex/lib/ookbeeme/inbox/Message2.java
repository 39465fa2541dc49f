/*
 * Carries one inbox message as Jackson binds it from JSON, and is Serializable so it can be stored
 * or passed as a whole. Each field maps to the JSON key in its annotation. Every getter and setter
 * reads or writes its field with no checks or conversion. Dates are kept as the raw strings the
 * service sends.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

public class Message2 implements Serializable {

	/**
	 * Java serialization rejects a stream written with a different value, so changing it makes
	 * previously serialized messages unreadable.
	 */
	private static final long serialVersionUID = -7932147868350058267L;

	@JsonProperty("id")
	private int messageId;

	@JsonProperty("senderId")
	private int senderId;

	@JsonProperty("title")
	private String title;
	
	@JsonProperty("subTitle")
	private String subTitle;

	@JsonProperty("body")
	private String body;
	
	@JsonProperty("date")
	private String date;
	
	@JsonProperty("expiredDate")
    private String expiredDate;
	
	@JsonProperty("imageUrl")
	private String imageUrl;
	
	/**
	 * Image width and height stay 0 when the JSON leaves them out, because int fields cannot be
	 * null.
	 */
	@JsonProperty("imageWidth")
	private int imageWidth;
	
	@JsonProperty("imageHeight")
    private int imageHeight;
	
	/**
	 * Holds the clickable regions on the image; it stays null when the JSON has no imageLinks key,
	 * because no default list is assigned.
	 */
	@JsonProperty("imageLinks")
    private List<MessageImageLink> imageLinks;
	
	@JsonProperty("linkUrl")
    private String linkUrl;

	public boolean isAutoDisplay() {
		return autoDisplay;
	}

	public void setAutoDisplay(boolean autoDisplay) {
		this.autoDisplay = autoDisplay;
	}

	/**
	 * The JSON key isRead is bound explicitly because the field is named read; isRead and setRead
	 * are its accessors.
	 */
	@JsonProperty("isRead")
	private boolean read;
	
	@JsonProperty("isAutoDisplay")
	private boolean autoDisplay;

	public List<MessageImageLink> getImageLinks() {
		return imageLinks;
	}

	public void setImageLinks(List<MessageImageLink> imageLinks) {
		this.imageLinks = imageLinks;
	}

	public String getExpiredDate() {
		return expiredDate;
	}

	public void setExpiredDate(String expiredDate) {
		this.expiredDate = expiredDate;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public void setImageWidth(int imageWidth) {
		this.imageWidth = imageWidth;
	}

	public int getImageHeight() {
		return imageHeight;
	}

	public void setImageHeight(int imageHeight) {
		this.imageHeight = imageHeight;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	

}
