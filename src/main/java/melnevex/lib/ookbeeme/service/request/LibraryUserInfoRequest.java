/*
 * A Jackson bean for an audiobook in the user's library. It can also be copied from a
 * UserLibraryInfo row or an ObAudioUserData record. Each constructor maps fields one by one, and
 * the setters let callers change the result afterwards. getAudioId returns the same field as
 * getAudiobookId, and getCoverUrl returns the same field as getImageUrl.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

/**
 * An audiobook of the user's library as the audio player keeps it: id, dates, removed flag,
 * author, narrator, title, duration, cover and permission level. Built from a library row, from
 * the stored user data, or filled field by field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LibraryUserInfoRequest {
	/**
	 * The field is named audiobookId but binds to the JSON key audioId. In the same way, remove
	 * binds to isRemove and imageUrl is what getCoverUrl returns.
	 */
	@JsonProperty("audioId")
	private int audiobookId;
	@JsonProperty("issueDate")
	private String issueDate;
	@JsonProperty("addedDate")
	private String addedDate;
	@JsonProperty("isRemove")
	private boolean remove;
	@JsonProperty("author")
	private String author;
	@JsonProperty("duration")
	private int duration;
	@JsonProperty("narrator")
	private String narrator;
	@JsonProperty("title")
	private String title;
	@JsonProperty("imageUrl")
	private String imageUrl;
	@JsonProperty("permissionLevel")
	private int permissionLevel;

	public LibraryUserInfoRequest() {
	}

	/**
	 * Copies nine fields but not permissionLevel, which stays 0 for a library row. The id comes
	 * from getTrackNumber, the added date from getPurchaseDate and the title from
	 * getDisplayTitleReader.
	 */
	public LibraryUserInfoRequest(UserLibraryInfo info) {
		this.audiobookId = info.getTrackNumber();
		this.issueDate = info.getIssueDate();
		this.addedDate = info.getPurchaseDate();
		this.remove = info.isRemoved();
		this.author = info.getAuthor();
		this.duration = info.getDuration();
		this.narrator = info.getNarrator();
		this.title = info.getDisplayTitleReader();
		this.imageUrl = info.getCoverUrl();
	}

	/**
	 * Copies all ten fields, permissionLevel included, each from the getter of the same name.
	 */
	public LibraryUserInfoRequest(ObAudioUserData data) {
		this.audiobookId = data.getAudiobookId();
		this.issueDate = data.getIssueDate();
		this.addedDate = data.getAddedDate();
		this.remove = data.isRemove();
		this.author = data.getAuthor();
		this.duration = data.getDuration();
		this.narrator = data.getNarrator();
		this.title = data.getTitle();
		this.imageUrl = data.getImageUrl();
		this.permissionLevel = data.getPermissionLevel();
	}

	public int getAudiobookId() {
		return audiobookId;
	}

	public int getAudioId() {
		return audiobookId;
	}

	public void setAudiobookId(int audiobookId) {
		this.audiobookId = audiobookId;
	}

	public String getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(String issueDate) {
		this.issueDate = issueDate;
	}

	public String getAddedDate() {
		return addedDate;
	}

	public void setAddedDate(String addedDate) {
		this.addedDate = addedDate;
	}

	public boolean isRemove() {
		return remove;
	}

	public void setRemove(boolean remove) {
		this.remove = remove;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getNarrator() {
		return narrator;
	}

	public void setNarrator(String narrator) {
		this.narrator = narrator;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getCoverUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * permissionLevel has no setter, so it is set only by the ObAudioUserData constructor or by
	 * JSON binding.
	 */
	public int getPermissionLevel() {
		return permissionLevel;
	}
}
