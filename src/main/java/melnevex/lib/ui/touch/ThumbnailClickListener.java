package melnevex.lib.ui.touch;

import android.view.View;

/** A thumbnail or bookmark row was clicked. */
public interface ThumbnailClickListener {
	default void onThumbnailClick(View source, View holder) {}
	default void onItemClick(View source, View holder) { onThumbnailClick(source, holder); }
}
