/*
 * Keeps the code and vendor code from construction. loadDataFromNetwork puts both in a map, POSTs
 * it to the URL through getAuthorRest() and returns the reply as a SuccessResponse.
 */
package melnevex.lib.ookbeeme.service.userapi.redeem;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;

/**
 * Redeems a promotion code: POSTs {"code","vendorCode"} with the user's token.
 */
public class RedeemRequest extends AuthorRestApi<SuccessResponse> {
    private String code;
    private String vendorCode;

    public RedeemRequest(String url, AuthSession session, String code, String vendorCode) {
        super(SuccessResponse.class, url, session);
        this.code = code;
        this.vendorCode = vendorCode;
    }

    @Override
    public SuccessResponse loadDataFromNetwork() throws Exception {
        // Both keys go into the map even when a value is null.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("code", code);
        body.put("vendorCode", vendorCode);
        return getAuthorRest().postForObject(getUrl(), body, SuccessResponse.class);
    }
}
