/*
 * A plain View subclass that adds nothing beyond a context-only constructor.
 */
package melnevex.lib.ui;

import android.content.Context;
import android.view.View;

public class PlaceholderView extends View{
	public PlaceholderView(Context context) {
		super(context);
	}
}
