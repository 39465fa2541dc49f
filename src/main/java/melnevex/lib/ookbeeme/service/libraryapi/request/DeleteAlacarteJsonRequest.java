/*
 * Asks the server to delete à la carte items. The constructor builds the JSON body once: TimeStamp
 * is set to the current ISO time and BookId to 0. loadDataFromNetwork sends that body through
 * sendJsonObject and turns the reply's data.value into a BooleanValueCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.request;

import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.service.JsonObjectHttpRequest;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueCore;
import melnevex.lib.ookbeeme.service.userapi.BooleanValueInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAlacarteJsonRequest extends JsonObjectHttpRequest<BooleanValueCore> {

    public DeleteAlacarteJsonRequest(String url
            , String appCode
            , String tokenID) {
        super(url, BooleanValueCore.class, appCode);
        this.setAuthorzieToken(tokenID);
        this.setTokenVersion(TOKEN_VERSION_2);

        // The timestamp is fixed when the request is built, so a delayed send still carries that
        // earlier time. If put throws, the error is printed and the possibly partial body is still
        // set.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("TimeStamp", DateUtils.getCurrentIsoTime());
            jsonObject.put("BookId", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.setJsonObject(jsonObject);
    }

    /**
     * Any failure is printed and then thrown on to the caller. An empty BooleanValueCore is
     * returned when the reply has no "data" key. A missing
     * "value" reads as false.
     */
    @Override
    public BooleanValueCore loadDataFromNetwork() throws Exception {
        BooleanValueCore retval = new BooleanValueCore();
        BooleanValueInfo info;
        try {
            JSONObject json = sendJsonObject();
            if(json.has("data")){
                // getJSONObject throws if "data" is present but not an object. That error reaches
                // the catch below.
                boolean val = json.getJSONObject("data").optBoolean("value");
                info = new BooleanValueInfo();
                info.setValue(val);
                retval.setData(info);
            }

        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }
        return retval;
    }
}
