/*
 * JSON model that keeps createdDate as an unparsed string, exposed through its getter.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CreatedDateInfo {
    @JsonProperty("createdDate")
    private String createdDate;

    public String getCreatedDate() {
        return createdDate;
    }
}
