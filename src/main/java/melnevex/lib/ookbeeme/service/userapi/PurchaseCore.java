/*
 * API response wrapper whose data payload is a PurchaseInfo.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class PurchaseCore extends ApiResponse<PurchaseInfo> {

	public PurchaseCore() {
		super();
	}
	
}
