/*
 * Declares the show and dismiss calls for dialogs, keyed by an int.
 */
package melnevex.lib.v3.ui;

interface DialogHost {
	
	void showDialog(int pos);
	void dismissDialog();

}
