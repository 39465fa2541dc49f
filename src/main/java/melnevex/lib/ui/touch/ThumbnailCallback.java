package melnevex.lib.ui.touch;

/** A thumbnail was picked in the thumbnail dialog. */
public interface ThumbnailCallback {
	void onThumbnailSelected(int itemIndex, int sourceIndex);
}
