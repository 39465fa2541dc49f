/*
 * Builds a UserWishListInfo from the object under key "d"; a missing or non-object "d" throws
 * JSONException, which is not caught here.
 */
package melnevex.lib.data.converter;

import melnevex.lib.data.UserWishListInfo;
import melnevex.lib.loader.ParserBase;

import org.json.JSONException;
import org.json.JSONObject;

public class UserWishListInfoConverter extends ParserBase<UserWishListInfo> {
    @Override
    protected UserWishListInfo parseCore(JSONObject in) throws JSONException {
        JSONObject jso = in.getJSONObject("d");
        return new UserWishListInfo(jso);
    }
}
