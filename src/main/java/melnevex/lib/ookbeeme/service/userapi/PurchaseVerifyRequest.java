/*
 * Sends purchase data and its signature for verification in one POST and reads the reply as
 * PurchaseCore; loadDataFromNetwork delegates to verifyPurchase.
 */
package melnevex.lib.ookbeeme.service.userapi;

import java.util.HashMap;
import java.util.Map;

public class PurchaseVerifyRequest extends AuthorRestApi {

	private String inAppPurchaseData;
	private String inAppDataSignature;
	private boolean flag;

	@Override
	public Object loadDataFromNetwork() throws Exception {
		return verifyPurchase();
	}

	public PurchaseVerifyRequest(String url, String purchaseData, String dataSignature, AuthSession mAuthSession) {
		super(PurchaseCore.class, url, mAuthSession);
		inAppPurchaseData = purchaseData;
		inAppDataSignature = dataSignature;
	}

	public PurchaseCore verifyPurchase() throws Exception {
		// The two strings go into the map under "InAppPurchaseData" and "InAppDataSignature", and
		// the post uses the custom-header template rather than getAuthorRest.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("InAppPurchaseData", inAppPurchaseData);
		params.put("InAppDataSignature", inAppDataSignature);
		return getCustomHeaderRest().postForObject(getUrl(), params, PurchaseCore.class);
	}
}
