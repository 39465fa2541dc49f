/*
 * Bundles an image's width and height with its Drawable and Bitmap forms. All four are set once by
 * the constructor and exposed only through getters, and the constructor does not check that the
 * sizes match either image.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class ImageEntry
{
	private int width;
	private int height;
	private Drawable drawable;
	private Bitmap bitmap;
	
	public ImageEntry (int width, int height, Drawable drawable, Bitmap bitmap)
	{
		this.width = width;
		this.height = height;
		this.drawable = drawable;
		this.bitmap = bitmap;
		
	}

	public int getWidth ()
	{
		return width;
	}

	public int getHeight ()
	{
		return height;
	}

	public Drawable getDrawable ()
	{
		return drawable;
	}

	public Bitmap getBitmap ()
	{
		return bitmap;
	}
	
	
}
