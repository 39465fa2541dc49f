package melnevex.lib.ui.touch;

import java.util.List;
import java.util.Map;

import melnevex.lib.media.MediaSegment;
import melnevex.lib.data.EpubInfoPacker;
import melnevex.lib.media.SpineInfo;
import nl.siegmann.epublib.domain.Book;

/** The unpacked EPUB a reader shows: the book, its packer (files and EpubInfo) and its read-along (SMIL) clips. */
public interface ReaderHost {
	Book getBook();
	EpubInfoPacker getEpubPackage();
	SpineInfo getSmilIndex();
	Map<String, List<MediaSegment>> getMediaSegments();
}
