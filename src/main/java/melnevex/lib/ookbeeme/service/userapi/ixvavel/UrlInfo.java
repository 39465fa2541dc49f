package melnevex.lib.ookbeeme.service.userapi.ixvavel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * {"url":...}: where a lane index or a private lane file is fetched from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlInfo {
    @JsonProperty("url")
    private String url;

    public String getUrl() {
        return url;
    }
}
