/*
 * Declares what a book view reads: display text, availability, a thumbnail bitmap and label
 * resolution.
 */
package melnevex.lib.v3.data;

import android.graphics.Bitmap;

public interface BookDisplay {
	public String getTitle();
	public String getSubtitle();
	public boolean isAvailable();
	
	public Bitmap getThumbnail();
	public String resolveLabel(String label);
}
