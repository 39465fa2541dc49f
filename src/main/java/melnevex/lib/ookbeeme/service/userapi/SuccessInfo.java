/*
 * Holds a success flag and a message. Jackson fills them from isSuccess and message, or the
 * org.json constructor fills them.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

public class SuccessInfo
{
    public SuccessInfo()
    {

    }

    public SuccessInfo(JSONObject jsonObject)
    {
        // optBoolean yields false when isSuccess is missing or cannot be read as a boolean.
        // message is not read here and stays null.
        success = jsonObject.optBoolean("isSuccess");
    }

    @JsonProperty("isSuccess")
    private boolean success;

    @JsonProperty("message")
    private String message;

    public String getMessage()
    {
        return message;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }
}
