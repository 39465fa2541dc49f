package melnevex.lib.v3.ui;

import android.content.Context;
import android.widget.RelativeLayout;

import melnevex.lib.loader.UserDataRequester;

/**
 * <em>BaseLayout</em> describe the base for all view layout
 */
abstract public class BaseLayout extends RelativeLayout {
	
	/**
	 * Null until setController is called. Subclasses reach it only through getController.
	 */
	private UserDataRequester controller;
	 
	public BaseLayout(Context context) {
		super(context);
		
	}
	
	protected void setController(UserDataRequester controller) {
		this.controller = controller;
	}
	
	protected UserDataRequester getController() {
		return this.controller;
	}

	/**
	 * Sets up the root content.
	 */
	abstract void setup();

	/**
	 * Content presents.
	 */
	abstract void bindData();

	/**
	 * Releases the layout.
	 */
	abstract void release();

	/**
	 * Refreshes the data.
	 */
	abstract void refresh();

}
