package melnevex.lib.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import melnevex.lib.AppUtils;

/**
 * Fetches one file (an issue cover, an issue plist) and hands over its bytes. A cover is
 * optional: when its address is empty the task reports success with no data instead of an
 * error. A queue (TaskQueue) is told through the item callback when the task is done.
 */
public class CoverDownloadTask extends RequestTask<byte[]> {

	private final String url;
	private final boolean cover;
	private ItemCallback itemCallback;
	private volatile boolean stopped;

	public CoverDownloadTask(String url, boolean cover) {
		this.url = url;
		this.cover = cover;
	}

	public void setCallback(ItemCallback itemCallback) {
		this.itemCallback = itemCallback;
	}

	@Override
	protected void onStart() {
		stopped = false;
		if (url == null || url.length() == 0) {
			postResult(cover ? Result.<byte[]>success(null, "no cover") : Result.<byte[]>failure("no address"));
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Result<byte[]> result;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					int code = conn.getResponseCode();
					if (code == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						byte[] data = AppUtils.readAllBytes(in);
						in.close();
						result = Result.success(data, url);
					} else {
						result = Result.failure("HTTP " + code);
					}
					conn.disconnect();
				} catch (IOException e) {
					result = Result.failure(e.getMessage());
				}
				if (!stopped) {
					postResult(result);
				}
			}
		}).start();
	}

	@Override
	protected void onStop() {
		stopped = true;
	}

	@Override
	protected void onFinished() {
		if (itemCallback != null) {
			itemCallback.onItemDone(this);
		}
	}
}
