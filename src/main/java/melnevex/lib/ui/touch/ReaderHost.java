package melnevex.lib.ui.touch;

import java.util.List;
import java.util.Map;

import melnevex.lib.media.MediaSegment;
import melnevex.lib.media.PackageInfo;
import melnevex.lib.media.SpineInfo;
import nl.siegmann.epublib.domain.Book;

/** The unpacked EPUB a reader shows: the book, its package and its read-along (SMIL) clips. */
public interface ReaderHost {
	Book getBook();
	PackageInfo getEpubPackage();
	SpineInfo getSmilIndex();
	Map<String, List<MediaSegment>> getMediaSegments();
}
