/*
 * Holds an upload post URL and an upload key. Jackson fills them through the annotated fields, or
 * the org.json constructor fills them.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class UploadUrlInfo
{
    @JsonProperty("uploadPostUrl")
    private String uploadPostUrl;
    @JsonProperty("uploadKey")
    private String uploadKey;

    public UploadUrlInfo()
    {

    }

    public UploadUrlInfo(JSONObject jsonObject)
    {
        // A default of "" makes a missing key read as empty here, while Jackson mapping leaves a
        // missing field null.
        uploadPostUrl = jsonObject.optString("uploadPostUrl", "");
        uploadKey = jsonObject.optString("uploadKey", "");
    }


    public String getUploadPostUrl()
    {
        return uploadPostUrl;
    }

    public String getUploadKey()
    {
        return uploadKey;
    }
}
