/*
 * Receives the user's subscription list once it is available.
 */
package melnevex.lib.loader;

import java.util.List;

import melnevex.lib.data.UserSubscriptionInfo;

public interface SubscriptionListCallback {
	public void onSubscriptions(List<UserSubscriptionInfo> list);
}
