/*
 * Holds one bitmap with its list position and source string, plus a callback set through
 * setCallback. recycleAsync posts the recycling to a Handler's thread and first passes the
 * callback a null bitmap. The static recycleAll recycles every bitmap in a pool shared by all
 * instances and then empties it.
 */
package melnevex.lib.v3.reader.widget.element;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class BitmapHolder
{
	/**
	 * Shared by all instances; recycleAll skips null and already recycled entries.
	 */
	private static List<Bitmap> pool = new ArrayList<Bitmap>();
	private Bitmap bitmap;
	
	private String source;
	private int position;
	private int[] sizes;
	private Rect bounds;
	private boolean loading;
	private Runnable pendingTask;

	private BitmapCallback callback;
	private Bitmap thumbnail;
	
	public void setCallback(BitmapCallback callback)
	{
		this.callback = callback;
	}
	
	public int[] getSizes()
	{
		return sizes;
	}

	public Rect getBounds()
	{
		return bounds;
	}
	
	public void clearCallback()
	{
		callback = null;
	}
	
	public BitmapHolder(int pos, String source)
	{
		this.source = source;
		this.position = pos;
	}
	
	public void bindHandler(Handler handler)
	{
		
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public int getPosition()
	{
		return position;
	}

	public static void recycleAll()
	{
		for (Bitmap bitmap : pool)
		{
			if (null != bitmap)
			{
				if (!bitmap.isRecycled())
				{
					bitmap.recycle();
				}
			}
		}

		pool.clear();
	}
	
	public void recycleAsync(Handler handler)
	{
		// The runnable executes later on the handler's thread, so callback and bitmap are read
		// then, not when this method is called.
		handler.post(new Runnable()
		{
			public void run()
			{
				// The callback is handed null before the recycle, so it can drop its reference
				// before the bitmap becomes unusable.
				if (callback != null)
					callback.onBitmapReady(null);
				
				if (null != bitmap && !bitmap.isRecycled())
				{
					bitmap.recycle();
					// Clearing the field stops getBitmap from returning a recycled bitmap and
					// makes a repeated call skip the recycle.
					bitmap = null;
				}
			}
		});
	}
	
	public interface BitmapCallback
	{
		void onBitmapReady(Bitmap bitmap);
	}
}
