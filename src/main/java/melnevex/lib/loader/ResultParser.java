/*
 * Turns a reply whose "d" object holds ResultCode, MessageKey and Message into a StringResult.
 * Only ResultCode 0 counts as success, and the message key becomes the result's data. A missing
 * field throws JSONException.
 */
package melnevex.lib.loader;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser extends ParserBase {


    @Override
    protected Object parseCore(JSONObject jObj) throws JSONException {
        return parseResult(jObj);
    }

    protected StringResult parseResult(JSONObject jObj) throws JSONException {
        JSONObject jData = jObj.getJSONObject("d");
        int rCode = jData.getInt("ResultCode");
        String messageKey = jData.getString("MessageKey");
        String message = jData.getString("Message");
        return new StringResult(messageKey, message, rCode == 0);
    }
}
