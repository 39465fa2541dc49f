package melnevex.lib.ui.touch;

/** A thumbnail was picked in the reader. */
public interface ThumbnailSelectListener {
	void onThumbnailSelected(int itemIndex, int sourceIndex);
}
