package melnevex.lib.ui.touch;

import android.view.View;

/** A list row was clicked. */
public interface OnItemClickListener {
	void onItemClick(View view);
}
