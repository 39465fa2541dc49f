package melnevex.lib.ui.touch;

import java.util.Collections;
import java.util.List;

import melnevex.lib.data.PListInfo;
import melnevex.lib.data.ui.ThumbnailInfo;

/**
 * A paged issue open in the PDF reader (ObViewerMainView): besides what every ReaderItem has, its
 * page list (plist) and page thumbnails. The names written for each lead to one meaning.
 */
public interface BookController extends ReaderItem {

	/** The page list (plist). */
	default PListInfo getPlist() {
		return null;
	}

	default PListInfo getPList() {
		return getPlist();
	}

	default PListInfo getPListInfo() {
		return getPList();
	}

	default List<ThumbnailInfo> getThumbnails() {
		return Collections.emptyList();
	}
}
