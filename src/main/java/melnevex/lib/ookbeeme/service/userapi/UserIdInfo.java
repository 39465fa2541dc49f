/*
 * Jackson-mapped user id and effective app code. The initial values, -1 and an empty string,
 * remain when the reply omits a field.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserIdInfo
{
    @JsonProperty("melnevexMeUserId")
    private int melnevexMeUserId = -1;

    @JsonProperty("effectiveAppCode")
    private String effectiveAppCode = "";

    public int getMelnevexMeUserId()
    {
        return melnevexMeUserId;
    }

    public String getEffectiveAppCode()
    {
        return effectiveAppCode;
    }
}
