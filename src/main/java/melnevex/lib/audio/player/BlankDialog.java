/*
 * Holds a Dialog created for the given context with its title bar turned off; the feature is
 * requested right away, before any content is set, as Android requires.
 */
package melnevex.lib.audio.player;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

public class BlankDialog {
	private ImageView imageView;
	private ListView listView;
	private Context context;
	private Dialog dialog;

	public BlankDialog(Context context) {
		this.context = context;
		dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
