/*
 * Common contract for entries shown in the library lists. Each entry exposes display type, title,
 * cover, storage, pin key, code, children, read position, sort date and format. It may also carry
 * library, magazine or audio data, and returns null where it has none. Ordering goes through
 * compareWith.
 */
package melnevex.lib.v3.data.item;

import java.util.Date;
import java.util.List;

import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.v3.audio.model.ObAudioUserData;

public interface ContentItem extends Comparable<ContentItem>{
	/**
	 * DEFAULT and NORMAL share 0, so getType cannot tell them apart.
	 */
	public int VIEW_TYPE_DEFAULT = 0;
	public int VIEW_TYPE_NORMAL = 0;
	public int VIEW_TYPE_HEADER = 1;
	public int VIEW_TYPE_FOOTER = 2;
	public int VIEW_TYPE_AD = 3;

    public boolean isDisney();

	public int getType();

	public int getMagazineType();

	public LibraryIssueInfo getLibraryInfo();

	public MagazineIssueInfo getMagazineInfo();
    public ObAudioUserData getAudioUserData();

	public boolean hasLibraryInfo();

	public String getTitle();

	public String getDownloadPath();

	public String getCoverUrl2();

	public String getStorageName();

	public String getPinKey();

	public String getCode();

	public List<ContentItem> getChildren();

	public long getReadPosition();

	public Date getSortDate();

	public FileFormat getFormat();

	public int compareWith(ContentItem another);
}
