/*
 * Fixes ApiResponse's type to MembershipInfo, giving membership responses a concrete class to
 * deserialize into.
 */
package melnevex.lib.ookbeeme.service.membership;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class MembershipList extends ApiResponse<MembershipInfo> {

}
