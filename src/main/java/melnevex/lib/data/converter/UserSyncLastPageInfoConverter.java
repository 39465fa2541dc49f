/*
 * Builds a UserSyncLastPageInfo from the object under key "d"; if "d" is missing or not an object,
 * getJSONObject throws JSONException to the caller.
 */
package melnevex.lib.data.converter;

import melnevex.lib.loader.ParserBase;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncLastPageInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSyncLastPageInfoConverter extends ParserBase<UserSyncLastPageInfo> {
    @Override
    protected UserSyncLastPageInfo parseCore(JSONObject in) throws JSONException {
        return new UserSyncLastPageInfo(in.getJSONObject("d"));
    }
}
