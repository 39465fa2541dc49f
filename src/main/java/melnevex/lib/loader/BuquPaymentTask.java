/*
 * A RequestTask whose result type is BuquPaymentInfo.
 */
package melnevex.lib.loader;

import melnevex.lib.data.BuquPaymentInfo;

public class BuquPaymentTask extends RequestTask<BuquPaymentInfo> {

	@Override
	protected void onStart() {

	}

	@Override
	protected void onStop() {

	}
}
