/*
 * Posts buffet shelf changes to the server. Each UserMatchingLibraryInfoForBuffet becomes a map
 * holding its collection id, name, action time, numeric action code and the issue codes of its
 * book details. All maps are posted under "items", and the reply is read as a
 * CollectionLibraryBuffetCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionDetailInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryBuffetCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserMatchingLibraryInfoForBuffet;

public class CollectionLibrarySyncBuffetRequest extends AuthenticatedRestRequest<CollectionLibraryBuffetCore> {

    private List<UserMatchingLibraryInfoForBuffet> listInfo;

    public CollectionLibrarySyncBuffetRequest(String url
            , String appCode
            , String tokenID
            , List<UserMatchingLibraryInfoForBuffet> listInfo) {
        super(url, CollectionLibraryBuffetCore.class, appCode);
        this.listInfo = listInfo;
        setAuthorzieToken(tokenID);
        setTokenVersion(TOKEN_VERSION_2);
    }

    @Override
    public CollectionLibraryBuffetCore loadDataFromNetwork() throws Exception {
        Map<String, Object> baseParam = new HashMap<>();

        baseParam.put("items", convertToArrayHashmap(this.listInfo));


        CollectionLibraryBuffetCore result = getCustomHeaderRest().postForObject(this.getUrl(), baseParam
                    , CollectionLibraryBuffetCore.class
                    , new Object[0]);
        return result;
    }

    private ArrayList<HashMap<String, Object>> convertToArrayHashmap(List<UserMatchingLibraryInfoForBuffet> libraryList) {
        ArrayList<HashMap<String, Object>> arr = new ArrayList<>();
        HashMap<String, Object> item;
        for (UserMatchingLibraryInfoForBuffet mLib : libraryList
        ) {
            item = new HashMap<>();
            // This is a copy from the model. It throws if that entry's details were never set.
            List<CollectionDetailInfo> collectionDetailInfoList = mLib.getCollectionDetailInfoList();
            ArrayList<String> arrayPair = new ArrayList<>();
            for (CollectionDetailInfo cdi: collectionDetailInfoList
                 ) {
                // Only the issue code of each detail is sent. Order and any duplicates are kept as
                // they come.
                arrayPair.add(cdi.getIssueCode());
            }
            // The key names, including their mixed casing, go out exactly as written here.
            item.put("CollectionId", mLib.getCollectionId());
            item.put("collectionName", mLib.getShelfName());
            item.put("actionTimeUtc", mLib.getSyncTimeUtc());
            // The action code is sent as text. For example, MustRenameToServer is sent as "3", and
            // any unknown stored status is sent as "0".
            item.put("action", String.valueOf(mLib.getStatusBuffet().getValue()));
            item.put("BookCodes", arrayPair);

            arr.add(item);
        }
        return arr;
    }
 }
