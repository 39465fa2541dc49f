/*
 * API response wrapper whose data payload is a ListBookPageSample.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class BookPageSampleCore extends ApiResponse<ListBookPageSample>{

	public BookPageSampleCore() {
		super();
	}
}
