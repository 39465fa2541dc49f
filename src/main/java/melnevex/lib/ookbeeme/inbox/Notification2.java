/*
 * Carries one notification as Jackson binds it from JSON, and is Serializable so lists of
 * notifications can be stored or passed as a whole. Its accessors read and write the fields
 * directly.
 */
package melnevex.lib.ookbeeme.inbox;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class Notification2 implements Serializable {

	/**
	 * Changing this value makes previously serialized notifications fail to load.
	 */
	private static final long serialVersionUID = -6076935458735595157L;

	@JsonProperty("id")
	private int notificationId;

	@JsonProperty("appCode")
	private String appCode;

	@JsonProperty("linkUrl")
	private String linkUrl;

	@JsonProperty("detail")
	private String detail;

	@JsonProperty("title")
	private String title;

	@JsonProperty("sendDate")
	private String sendDate;

	@JsonProperty("senderId")
	private int senderId;
	
	/**
	 * This field has no annotation, so Jackson fills it only through setRead when the JSON holds a
	 * key named read. Otherwise it is set only when code calls setRead, and it stays false by
	 * default.
	 */
	private boolean read;
	
	

	public String getSendDate() {
		return sendDate;
	}

	public void setSendDate(String sendDate) {
		this.sendDate = sendDate;
	}

	public int getSenderId() {
		return senderId;
	}

	public void setSenderId(int senderId) {
		this.senderId = senderId;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int id) {
		this.notificationId = id;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
