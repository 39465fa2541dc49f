/*
 * Jackson-mapped createdDate and facebookId strings. Both have no initial value, so they stay null
 * when the reply lacks them.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class FacebookUserInfo
{
    @JsonProperty("createdDate")
    private String createdDate;
    @JsonProperty("facebookId")
    private String facebookId;

    public String getCreatedDate()
    {
        return createdDate;
    }

    public String getFacebookId()
    {
        return facebookId;
    }
}
