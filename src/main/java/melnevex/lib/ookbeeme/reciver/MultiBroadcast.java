package melnevex.lib.ookbeeme.reciver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Forwards every received broadcast to each receiver class named in this
 * receiver's manifest meta-data.
 */
public class MultiBroadcast extends BroadcastReceiver {
	/**
	 * Each meta-data value must be the fully qualified name of a BroadcastReceiver with a public
	 * no-arg constructor, read from this receiver's own manifest entry.
	 */
	private static final String installReferrerAction = "com.android.vending.INSTALL_REFERRER";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			try {
				ComponentName comp = new ComponentName(context, MultiBroadcast.class);
				// Get metadata from manifest 
				Bundle metaData = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA).metaData;
				// Load all referrer classes 
				for (String key : metaData.keySet()) {
					try {
						String theclass = metaData.getString(key);
						// A new instance is made for each broadcast. A failure, such as an
						// unknown class, is logged and forwarding continues with the next entry.
						BroadcastReceiver referrerReceiver = (BroadcastReceiver) Class.forName(theclass).newInstance();
						// Send received intent 
						if (referrerReceiver != null)
							referrerReceiver.onReceive(context, intent);
					} catch (Exception e) {
						Log.e("MultiBroadcast", "Could not forward broadcast for meta-data entry " + key, e);
					}
				}
			} catch (Exception e) {
				Log.e("MultiBroadcast", "Could not forward broadcast", e);
			}
		}
	}
}
