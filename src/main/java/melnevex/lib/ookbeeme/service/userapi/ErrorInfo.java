/*
 * Holds an error's code and title. Jackson fills it through the annotated fields, or an org.json
 * object fills it through the second constructor, and toJSONObject turns it back into JSON.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo
{
    @JsonProperty("code")
    private String code;
    @JsonProperty("title")
    private String title;

    public ErrorInfo()
    {

    }

    public ErrorInfo(JSONObject jsonObject)
    {
        // getString throws when a key is missing or null, and the empty catch then leaves the
        // remaining fields null. A missing code also means title is never read.
        try
        {
            code = jsonObject.getString("code");
            title = jsonObject.getString("title");
        }
        catch (JSONException e)
        {

        }
    }

    public String getCode()
    {
        return code;
    }

    public String getTitle()
    {
        return title;
    }

    public JSONObject toJSONObject()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // org.json's put with a null value removes the key, so null fields are left out of the
            // returned object.
            jsonObject.put("code", code);
            jsonObject.put("title", title);
        }
        catch (JSONException e)
        {

        }
        return jsonObject;
    }
}
