/*
 * Pairs an ImageView with a visible flag; both are fixed at construction, and nothing here changes
 * them later.
 */
package melnevex.lib.v3.reader.widget.element;

import android.widget.ImageView;

public class ImageTarget
{
	private ImageView imageView;
	private boolean visible;
	
	public ImageTarget (ImageView imageView, boolean visible)
	{
		this.imageView = imageView;
		this.visible = visible;
	}
	
	public boolean isVisible ()
	{
		return visible;
	}
	
	public ImageView getImageView ()
	{
		return imageView;
	}
}
