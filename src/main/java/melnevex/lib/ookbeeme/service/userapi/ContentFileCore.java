/*
 * API response wrapper whose data payload is a ContentFileInfo.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ContentFileCore  extends ApiResponse<ContentFileInfo> {

	public ContentFileCore() {
		super();
	}

}
