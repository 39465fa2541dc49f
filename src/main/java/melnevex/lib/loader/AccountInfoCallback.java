/*
 * Receives the result of loading account information, wrapped in a Result.
 */
package melnevex.lib.loader;

import melnevex.lib.data.AccountInfo;

public interface AccountInfoCallback {

	public void onAccountInfo(Result<AccountInfo> result);
}
