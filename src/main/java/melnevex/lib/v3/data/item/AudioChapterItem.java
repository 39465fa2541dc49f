/*
 * Presents one audio chapter as a ContentItem, taking its code and title from the wrapped chapter
 * data. It reports the audio format and has no audio user data, download path or cover.
 */
package melnevex.lib.v3.data.item;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public class AudioChapterItem implements ContentItem {
	private Date sortDate;
	private ObAudioChapterData chapterData;

	private String storageName = "txtSize";
	private long readPosition = 0;
	private String title = "";
	List<ContentItem> children = new ArrayList<>();

	public AudioChapterItem(ObAudioChapterData chapterData) {
		this.chapterData = chapterData;
	}

	public ObAudioChapterData getChapterData() {
		return chapterData;
	}

	@Override
	public boolean isDisney() {
		return false;
	}

	@Override
	public int compareTo(ContentItem another) {
		return this.compareWith(another);
	}

	@Override
	public int compareWith(ContentItem another) {
		// Always 0, so a chapter compares equal to every item and a stable sort keeps chapters in
		// their given order.
		return 0;
	}

	@Override
	public int getType() {
		// Always view type 0, the value shared by the default and normal types.
		return 0;
	}

	@Override
	public int getMagazineType() {
		return 3;
	}

	@Override
	public LibraryIssueInfo getLibraryInfo() {
		return null;
	}

	@Override
	public MagazineIssueInfo getMagazineInfo() {
		return null;
	}

	@Override
	public ObAudioUserData getAudioUserData() {
		return null;
	}

	@Override
	public boolean hasLibraryInfo() {
		return false;
	}

	@Override
	public String getTitle() {
		// A null chapter title gives "Chapter" plus the chapter number with no space, e.g.
		// Chapter3; a non-empty one replaces the stored title; an empty one leaves the last stored
		// or set title in place.
		if(chapterData.getTitle() != null){
			if(!chapterData.getTitle().isEmpty())
				this.title = chapterData.getTitle();
		} else {
			this.title = "Chapter" + chapterData.getChapter();
		}

		return this.title;
	}



	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getDownloadPath() {
		return "";
	}

	@Override
	public String getCoverUrl2() {
		return "";
	}

	public void setStorageName(String name) {
		this.storageName = name;
	}

	@Override
	public String getStorageName() {
		return storageName;
	}

	@Override
	public String getPinKey() {
		StringBuilder sb = new StringBuilder();
		sb.append("key_");
		sb.append("user_");
		sb.append("storage_");
		sb.append("prefix_");
		sb.append("pin_");
		sb.append(this.getCode());
		sb.append("_");
		sb.append(this.getFormat().toString());
		return sb.toString();
	}

	@Override
	public String getCode() {
		// Chapter id as text; the pin key is built from it, e.g. key_user_storage_prefix_pin_7_
		// plus the format string for id 7.
		return String.valueOf(this.chapterData.getId());
	}

	@Override
	public List<ContentItem> getChildren() {
		return this.children;
	}

	public void setReadPosition(long position){
		this.readPosition = position;
	}

	@Override
	public long getReadPosition() {
		return this.readPosition;
	}

	public void setSortDate(Date date) {
		this.sortDate = date;
	}

	@Override
	public Date getSortDate() {
		// Undated chapters read as the current time on each call; nothing is cached.
		return sortDate == null ? new Date(System.currentTimeMillis()) : sortDate;
	}

	@Override
	public FileFormat getFormat() {
		return FileFormat.Audio;
	}
}
