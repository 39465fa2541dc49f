/*
 * Sends shelf renames to the server. Each MatchingLibraryInfo becomes a small map holding the old
 * name, the new name and a timestamp. The whole list is posted under "items", and the reply is
 * read as a BooleanValueCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;

import org.springframework.util.LinkedMultiValueMap;
import org.json.JSONArray;

public class CollectionLibraryRenameRequest extends AuthenticatedRestRequest<BooleanValueCore> {

    private List<MatchingLibraryInfo> listInfo;

    public CollectionLibraryRenameRequest(
            String url,
            String appCode,
            String tokenID,
            List<MatchingLibraryInfo> listInfo) {
        super(url, BooleanValueCore.class, appCode);
        this.listInfo = listInfo;
        this.setAuthorzieToken(tokenID);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        Map<String, Object> maps = new HashMap<>();
        JSONArray array = new JSONArray();
        // The body is {"items":[...]}. For a shelf renamed from A to B, one entry reads
        // oldCollectionName A, newCollectionName B, plus its syncTimeStamp.
        maps.put("items", convertToArrayHashmap(this.listInfo));
        return getCustomHeaderRest().postForObject(this.getUrl()
                , maps
                , BooleanValueCore.class
                , new Object[0]);
    }

    /**
     * Produces one map per entry, in list order, so an empty list posts an empty items array. A
     * null list throws when the loop starts.
     */
    private ArrayList<HashMap<String, String>> convertToArrayHashmap(List<MatchingLibraryInfo> libraryList) {
        ArrayList<HashMap<String, String>> arr = new ArrayList<>();
        HashMap<String, String> item;
        new LinkedMultiValueMap<>();
        for (MatchingLibraryInfo mLib : libraryList
        ) {
            item = new HashMap<>();
            item.put("oldCollectionName", mLib.getOldShelfName());
            item.put("newCollectionName", mLib.getShelfName());
            item.put("syncTimeStamp", mLib.getTimeStamp());
            arr.add(item);
        }
        return arr;
    }
}
