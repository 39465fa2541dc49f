/*
 * Supplies the user's subscriptions. createSource reads and decrypts a per-user
 * usersubscription.txt file once and keeps the parsed list, using an empty list when the file is
 * missing or unreadable. createTask creates a new UserSubscriptionSyncTask on each call and stores
 * it as the remote source.
 */
package melnevex.lib.loader;

import melnevex.lib.AppContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.UserSubscriptionInfo;
import AppLog.Logger;
import melnevex.lib.network.StorageManager;

public class SubscriptionLoader extends DataSource<List<UserSubscriptionInfo>> {

	private UserSubscriptionSyncTask remoteSource;


	/**
	 * Once set, this is returned as is on later calls, even if the file or the current user
	 * changes.
	 */
	private ValueHolder<List<UserSubscriptionInfo>> cachedResult;

	@Override
	protected ValueHolder<List<UserSubscriptionInfo>> createSource() {

		if (cachedResult == null) {
			List<UserSubscriptionInfo> cached;
			// The path is appDir/<userId>/shop/subscription/usersubscription.txt.
			File subs = new File(StorageManager.getAppDir(), AppContext.getInstance().getUser().getUserId() + "/shop/subscription/usersubscription.txt");

			if (subs.exists()) {
				try {
					FileInputStream fstr = new FileInputStream(subs);
					byte[] content = AppUtils2.readAllBytes(fstr);
					fstr.close();
					content = AppUtils2.decryptBytes(content, true);

					String json = new String(content, "UTF-8");


					cached = (List<UserSubscriptionInfo>) new SubscriptionParser().listConverter().parse(json);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					cached = new ArrayList<>();
				} catch (IOException e) {
					e.printStackTrace();
					cached = new ArrayList<>();
				} catch (JsonConvertException jsonEx) {
					Logger.e("JsonConvertException", "convert json error");
					cached = new ArrayList<>();
				} catch (Exception e) {
					e.printStackTrace();
					cached = new ArrayList<>();
				}
			} else {
				cached = new ArrayList<>();
			}


			// An empty list is cached too, so a failed read is not retried.
			cachedResult = new ValueHolder<>(cached);
		}




		return cachedResult;
	}

	@Override
	public ProgressTask<List<UserSubscriptionInfo>> createTask(ValueHolder<List<UserSubscriptionInfo>> holder) {
		BookApi bsc = AppContext.getInstance().getBookApi();
		remoteSource = new UserSubscriptionSyncTask(bsc);


		return remoteSource;
	}
}
