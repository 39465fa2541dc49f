package melnevex.lib.ookbeeme.service.userapi.corporate;

import melnevex.lib.ookbeeme.service.BaseResponse;

/**
 * Binds the envelope's payload as a CorporateInfo.
 */
public class CorporateInfoResponse extends BaseResponse<CorporateInfo> {
}
