/*
 * Builds a UserFollowInfo from the object under key "d"; a missing or non-object "d" throws
 * JSONException out of parseCore.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.UserFollowInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFollowInfoConverter extends ParserBase<UserFollowInfo> {
    @Override
    protected UserFollowInfo parseCore(JSONObject in) throws JSONException {
        JSONObject jso = in.getJSONObject("d");
        return new UserFollowInfo(jso);
    }
}
