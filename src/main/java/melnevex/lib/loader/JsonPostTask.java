/*
 * POSTs a JSON body to a path resolved against a base URL, on a new thread, and posts a Result
 * wrapping a CodedResult. A 200 reply is read fully as UTF-8 and delivered as a success. Any other
 * status, or an IOException, delivers a failure with the message "cannot connect server". The
 * finally block closes the output stream and disconnects in every case.
 */
package melnevex.lib.loader;

import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import melnevex.lib.AppUtils2;

public class JsonPostTask extends RequestTask<CodedResult> {

	private URL url;
	private String relativePath;
	private String body;

	public JsonPostTask(URL url, String relativePath, String body) {
		this.url = url;
		this.relativePath = relativePath;
		this.body = body;
	}

	@Override
	protected void onStart() {
		// Resolved on the calling thread with java.net.URL rules. For example, a base path /api/
		// plus "v1/x" gives /api/v1/x, while "/v1/x" replaces the path and gives /v1/x.
		final URL reqUrl = buildUrl();
		final String content = body;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection conn = null;
				OutputStream os = null;
				try {

					// getBytes uses the platform default charset, and Content-Length carries the
					// byte count, not the character count.
					byte[] data = content.toString().getBytes();


					conn = (HttpURLConnection) reqUrl.openConnection();

					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/json");
					conn.setRequestProperty("Content-Length", Integer.toString(data.length));
					os = conn.getOutputStream();





					os.write(data);

					int respCode = conn.getResponseCode();
					if (respCode == HttpURLConnection.HTTP_OK) {

						InputStream input = conn.getInputStream();

						String json = null;

						byte[] cont = AppUtils2.readAllBytes(input);
						input.close();
						json = new String(cont, "UTF-8");

						Message m = new Message();
						if (respCode == HttpURLConnection.HTTP_OK) {
							m.obj = Result.success(json, "json");
						}

						os.close();
						conn.disconnect();

						// The response text becomes the CodedResult payload, which is then wrapped
						// in a successful Result.
						CodedResult cr = new CodedResult(json, "json", true);
						Result<CodedResult> result = new Result<CodedResult>(cr, "json", true);
						JsonPostTask.this.postResult(result);
					} else {
						Result<CodedResult> result = new Result<CodedResult>(null, "cannot connect server", false);
						JsonPostTask.this.postResult(result);
					}

				} catch (IOException e) {
					e.printStackTrace();
					Result<CodedResult> result = new Result<CodedResult>(null, "cannot connect server", false);
					JsonPostTask.this.postResult(result);
				} finally {
					if (os != null) {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
				}

			}
		});

		thread.start();
	}

	@Override
	protected void onStop() {

	}

	private URL buildUrl() {
		URL result = null;
		try {
			result = new URL(url, relativePath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return result;
	}
}
