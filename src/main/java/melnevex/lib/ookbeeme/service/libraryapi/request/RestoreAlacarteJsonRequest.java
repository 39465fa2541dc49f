/*
 * Asks the server to restore à la carte items by posting TimeStamp and BookId 0, with the given
 * token under token version 2. The reply is read as a BooleanValueCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;

public class RestoreAlacarteJsonRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    public RestoreAlacarteJsonRequest(String url
            , String appCode
            , String tokenID) {
        super(url, BooleanValueCore.class, appCode);
        this.setAuthorzieToken(tokenID);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        Map<String, Object> baseParam = new HashMap<>();
        // The time is taken when the request is sent, not when it is built.
        baseParam.put("TimeStamp", DateUtils.getCurrentIsoTime());
        baseParam.put("BookId", 0);
        return getCustomHeaderRest().postForObject(getUrl(), baseParam
                , BooleanValueCore.class
                , new Object[0]);
    }
}
