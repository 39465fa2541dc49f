package melnevex.lib.ui.touch;

import android.view.View;

/** A list row was clicked. */
public interface OnItemClickListener extends View.OnClickListener {
	void onItemClick(View view);

	@Override
	default void onClick(View view) {
		onItemClick(view);
	}
}
