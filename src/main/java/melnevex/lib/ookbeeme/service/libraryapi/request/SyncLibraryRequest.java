/*
 * Sends all library items to sync in one POST, wrapped under an "Items" key, and reads the reply
 * as BooleanValueCore. The list is turned into an array only when loadDataFromNetwork runs, and
 * the token is taken from the current session at construction.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.SyncLibraryRequestIncludeAudioInfo;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;

public class SyncLibraryRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    /**
     * Stored by reference, so items the caller adds or removes before the request runs change what
     * is sent.
     */
    private List<SyncLibraryRequestIncludeAudioInfo> listSyncLibrary;
    public SyncLibraryRequest(String cacheDataKey, String url, List<SyncLibraryRequestIncludeAudioInfo> listLibraryInfo) {
        super(cacheDataKey, BooleanValueCore.class, url);
        listSyncLibrary = listLibraryInfo;
        setTokenVersion(TOKEN_VERSION_2);
        setAuthorzieToken(UserManager.getInstance().getSession().getUser().getToken().getToken());

    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // A size-matched array gives a typed array in the body; an empty list sends an empty array
        // and a null list throws NullPointerException.
        params.put("Items", listSyncLibrary.toArray(new SyncLibraryRequestIncludeAudioInfo[listSyncLibrary.size()]));
        return getCustomHeaderRest().postForObject(getUrl(), params, BooleanValueCore.class);
    }


}
