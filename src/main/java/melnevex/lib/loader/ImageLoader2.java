/*
 * Loads an encrypted image file off the calling thread and turns it into a BitmapDrawable along
 * with its size. onStart submits a job to a shared pool that reads the file, decrypts it, decodes
 * it in one of three ways and posts the result. onStop cancels that job.
 */
package melnevex.lib.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.ui.DrawableInfo;

public class ImageLoader2 extends RequestTask<DrawableInfo> {

	private String path;
	private Future<?> task;
	/**
	 * Shared by all instances, so at most two images are read and decoded at the same time;
	 * further jobs wait in the queue.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(2);
	private boolean useSampling = false;
	private int maxWidth;
	private int maxHeight;
	private boolean purgeable;

	public ImageLoader2(String path, boolean purgeable, int width, int height,
			boolean sampling) {
		this.useSampling = sampling;
		this.path = path;
		this.purgeable = purgeable;
		this.maxWidth = width;
		this.maxHeight = height;
	}

	public ImageLoader2(String path, boolean purgeable) {
		this(path, purgeable, 0, 0, false);
	}

	@Override
	protected void onStart() {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				byte[] bytes = null;
				try {
					FileInputStream fis = new FileInputStream(path);
					try {
						bytes = AppUtils2.readAllBytes(fis);
					} finally {
						fis.close();
					}
					bytes = AppUtils2.decryptBytes(bytes, false);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// When the file cannot be opened or read, bytes stays null and a failed result is
				// posted.
				if (bytes == null) {
					postResult(new Result<DrawableInfo>(null, "load failed",
							false));
					return;
				}
				Bitmap bitmap = null;
				try {
					// Sampling takes precedence over purgeable; when neither is set the image is
					// decoded with a sample size of 3 and marked purgeable as well.
					if (useSampling) {
						bitmap = decodeSampled(bytes);
					} else if (purgeable) {
						Options options = new Options();
						options.inPurgeable = true;
						bitmap = BitmapFactory.decodeByteArray(bytes, 0,
								bytes.length, options);
					} else {
						Options options = new Options();
						options.inSampleSize = 3;
						options.inPurgeable = true;
						bitmap = BitmapFactory.decodeByteArray(bytes, 0,
								bytes.length, options);
					}
				} catch (Exception e) {
					// Any exception thrown while decoding is reported as a failed result with no
					// data.
					Result<DrawableInfo> error = new Result<DrawableInfo>(null,
							"memory full", false);
					postResult(error);
					return;
				}

				BitmapDrawable drawable = new BitmapDrawable(bitmap);

				int width = 0;
				int height = 0;

				// BitmapFactory returns null for undecodable data, in which case both sizes stay
				// 0.
				if (bitmap != null) {
					width = bitmap.getWidth();
					height = bitmap.getHeight();
				}

				postResult(Result.success(new DrawableInfo(width, height,
						drawable, bitmap), "success"));
			}
		};

		task = executor.submit(r);
	}

	@Override
	protected void onStop() {
		// Interrupts the job if it is running; a job still waiting in the queue will not start.
		task.cancel(true);
		task = null;
	}

	/**
	 * Reads only the dimensions first, then doubles the sample factor while halving still meets
	 * both bounds. Example: 2000x1500 with bounds 400x300 halves to 1000x750 and then 500x375,
	 * stops because 250 is below 400, and decodes with factor 4.
	 */
	private Bitmap decodeSampled(byte[] bytes) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		options.inScaled = true;
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

		int width = options.outWidth;
		int height = options.outHeight;
		int factor = 1;
		// halve the size while it still covers the requested bounds
		while (width / 2 >= maxWidth && height / 2 >= maxHeight) {
			width /= 2;
			height /= 2;
			factor *= 2;
		}

		options = new Options();
		options.inSampleSize = factor;
		options.inScaled = true;

		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	@Override
	protected void onFinished() {
		task = null;
	}

}
