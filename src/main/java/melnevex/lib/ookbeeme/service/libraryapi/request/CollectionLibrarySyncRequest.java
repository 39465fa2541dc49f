/*
 * Posts per-item collection changes to the server. Each MatchingLibraryInfo becomes a map holding
 * the collection name, the item key, the item type, a timestamp and the status value as text. The
 * list is posted under "items", and the reply is read as a CollectionLibraryCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;

import org.springframework.util.LinkedMultiValueMap;
import org.json.JSONArray;

public class CollectionLibrarySyncRequest extends AuthenticatedRestRequest<CollectionLibraryCore> {

    private List<MatchingLibraryInfo> listInfo;

    public CollectionLibrarySyncRequest(
        String url,
        String appCode,
        String tokenID,
        List<MatchingLibraryInfo> listInfo) {
        super(url, CollectionLibraryCore.class, appCode);
        this.listInfo = listInfo;
        this.setAuthorzieToken(tokenID);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public CollectionLibraryCore loadDataFromNetwork() throws Exception {
        Map<String, Object> maps = new HashMap<>();
        JSONArray array = new JSONArray();
        maps.put("items", convertToArrayHashmap(this.listInfo));
        return getCustomHeaderRest().postForObject(this.getUrl(), maps
                , CollectionLibraryCore.class
                , new Object[0]);
    }

    /**
     * Builds one map per entry, in list order. A null list throws when the loop starts.
     */
    private ArrayList<HashMap<String, String>> convertToArrayHashmap(List<MatchingLibraryInfo> libraryList) {
        ArrayList<HashMap<String, String>> arr = new ArrayList<>();
        HashMap<String, String> item;
        new LinkedMultiValueMap<>();
        for (MatchingLibraryInfo mLib : libraryList
        ) {
            item = new HashMap<>();
            item.put("collectionName", mLib.getShelfName());
            // A null issue code is sent as the literal key "Default". Any non-null code, including
            // an empty one, is sent as it is.
            if (mLib.getIssueCode() == null) {
                item.put("key", "Default");
            } else {
                item.put("key", mLib.getIssueCode());
            }
            // The item type falls back the same way: a null type becomes "Default".
            if (mLib.getItemType() == null) {
                item.put("itemType", "Default");
            } else {
                item.put("itemType", mLib.getItemType());
            }
            
            item.put("syncTimeStamp", mLib.getTimeStamp());
            // The status goes out as its numeric value converted to text, for example "1" for a
            // value of 1.
            item.put("action", String.valueOf(mLib.getStatus().getValue()));

            arr.add(item);
        }
        return arr;
    }


}
