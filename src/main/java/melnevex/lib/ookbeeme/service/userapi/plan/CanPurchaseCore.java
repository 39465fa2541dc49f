/*
 * Reply body that CanPurchaseRequest's GET is read into, an ApiResponse whose data is a
 * BooleanValueInfo.
 */
package melnevex.lib.ookbeeme.service.userapi.plan;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueInfo;

public class CanPurchaseCore extends ApiResponse<BooleanValueInfo> {
}
