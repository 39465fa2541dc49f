/*
 * Hands the whole response, with no "d" unwrapping, to the UserSyncBookMarkInfo constructor; the
 * last-page converter reads "d" instead.
 */
package melnevex.lib.data.converter;

import melnevex.lib.loader.ParserBase;
import melnevex.lib.ookbeeme.service.libraryapi.model.UserSyncBookMarkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSyncBookMarkInfoConverter extends ParserBase<UserSyncBookMarkInfo> {
    @Override
    protected UserSyncBookMarkInfo parseCore(JSONObject in) throws JSONException {
        return new UserSyncBookMarkInfo(in);
    }
}
