/*
 * API response wrapper whose data payload is a PageGroupInfo.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class PageGroupCore extends ApiResponse<PageGroupInfo> {

	public PageGroupCore() {
		super();
	}

}
