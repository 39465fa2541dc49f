/*
 * Loads a user's subscription list, first from an encrypted JSON cache file under the session's
 * user-key folder and then through a SubscriptionSyncTask. createSource returns the cached list,
 * or an empty list when the file is missing or any step fails. createTask builds a new sync task
 * on every call.
 */
package melnevex.lib.loader;

import AppLog.Logger;

import melnevex.lib.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.SubscriptionInfo;
import melnevex.lib.network.StorageManager;

public class SubscriptionTask extends DataSource<List<SubscriptionInfo>> {

	private String userId;

	public SubscriptionTask(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	@Override
	protected ValueHolder<List<SubscriptionInfo>> createSource() {
		// Example: userId "42" reads <appDir>/<userKey>/shop/subscription/42.txt.
		File catFile = new File(StorageManager.getAppDir(), AppContext.getInstance().getSession().getUserKey() + "/shop/subscription/" + userId + ".txt");

		List<SubscriptionInfo> result = new ArrayList<SubscriptionInfo>();
		if (catFile.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(catFile);

				byte[] fileBytes = AppUtils2.readAllBytes(fileInputStream);

				fileInputStream.close();

				byte[] decrypt = AppUtils2.decryptBytes(fileBytes, true);

				String jsonString = new String(decrypt, "UTF-8");

				result = (List) new SubscriptionInfoParser().listConverter().parse(jsonString);

			} catch (FileNotFoundException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			} catch (JsonConvertException ex) {
				Logger.e("JsonConvertException", "convert json error");
			} catch (Exception ex) {
				// Each failure is only logged, and result stays the empty list set above.
				ex.printStackTrace();
			}
		} else {
			result = new ArrayList<SubscriptionInfo>();
		}

		return new ValueHolder<List<SubscriptionInfo>>(result);
	}

	@Override
	public ProgressTask<List<SubscriptionInfo>> createTask(ValueHolder<List<SubscriptionInfo>> holder) {
		AppContext ctx = AppContext.getInstance();
		BookApi service = ctx.getBookApi();

		// A new task is built on each call, and the holder is not passed to it.
		return new SubscriptionSyncTask(userId, service);
	}
}
