package melnevex.lib.v3.data;

import android.widget.ImageView;

public class ImageSlot
{
	/**
	 * key is fixed at creation. Only the ImageView can be replaced later.
	 */
	private String key;
	private ImageView imageView;

	public ImageSlot(String key, ImageView imageView)
	{
		this.key = key;
		this.imageView = imageView;
	}

	/**
	 * @return the imageView
	 */
	public ImageView getImageView() {
		return imageView;
	}

	/**
	 * @param imageView the imageView to set
	 */
	public void setImageView(ImageView imageView) {
		this.imageView = imageView;
	}

}
