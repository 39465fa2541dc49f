/*
 * API response wrapper whose data payload is a MetaBookPageInfo.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class MetaBookPageCore extends ApiResponse<MetaBookPageInfo> {
}
