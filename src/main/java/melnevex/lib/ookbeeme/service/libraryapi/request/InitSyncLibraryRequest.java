/*
 * Starts a library sync by posting the list of removed items under "RemovedItems". It
 * authenticates with the session token that is current when the request is built, using token
 * version 2. The reply is read as a BooleanValueCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.RemovedItemInfo;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.service.UserManager;

public class InitSyncLibraryRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    private List<RemovedItemInfo> listRemoved;

    public InitSyncLibraryRequest(
            String url, String appCode, List<RemovedItemInfo> listRemoved) {
        super(url, BooleanValueCore.class, appCode);
        this.listRemoved = listRemoved;
        setTokenVersion(TOKEN_VERSION_2);
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());
    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        Map<String, Object> baseParam = new HashMap<>();
        // The list is copied into an array of the same size, so an empty list posts an empty
        // array. A null list throws here at send time.
        baseParam.put("RemovedItems", listRemoved.toArray(new RemovedItemInfo[listRemoved.size()]));

        return getCustomHeaderRest().postForObject(getUrl(), baseParam,
                BooleanValueCore.class
                , new Object[0]);
    }
}
