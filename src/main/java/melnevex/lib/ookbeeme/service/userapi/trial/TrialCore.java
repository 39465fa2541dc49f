/*
 * The reply TrialRequest reads from its GET: an ApiResponse carrying a BooleanValueInfo.
 */
package melnevex.lib.ookbeeme.service.userapi.trial;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueInfo;

public class TrialCore extends ApiResponse<BooleanValueInfo> {
}
