/*
 * Fixes the generic response type to CorporateInfo so JSON binding has a concrete target class.
 */
package melnevex.lib.ookbeeme.service.userapi.corporate;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class CorporateInfoResponse extends ApiResponse<CorporateInfo> {
}
