/*
 * API response wrapper carrying a single BooleanValueInfo as its data.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class BooleanValueCore extends ApiResponse<BooleanValueInfo> {
	
	public BooleanValueCore() {
		super();
	}

}
