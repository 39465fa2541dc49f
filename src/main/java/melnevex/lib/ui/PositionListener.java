/*
 * Callback that receives a selected position as an int.
 */
package melnevex.lib.ui;

public interface PositionListener {

	public void onPositionSelected(int position);
}
