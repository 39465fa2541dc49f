package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The HLS streaming URLs of a course chapter, one per quality.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkillLaneChapterStreamingUrlInfo {
    @JsonProperty("hls_streaming_url_1080")
    private String hls_streaming_url_1080;
    @JsonProperty("hls_streaming_url_720")
    private String hls_streaming_url_720;
    @JsonProperty("hls_streaming_url_480")
    private String hls_streaming_url_480;

    public String getHls_streaming_url_1080() {
        return hls_streaming_url_1080;
    }

    public String getHls_streaming_url_720() {
        return hls_streaming_url_720;
    }

    public String getHls_streaming_url_480() {
        return hls_streaming_url_480;
    }

    /** The best quality that has a URL, or null when there is none. */
    public String getFirstAvailableUrl() {
        for (String url : new String[]{hls_streaming_url_1080, hls_streaming_url_720, hls_streaming_url_480}) {
            if (url != null && !url.isEmpty()) {
                return url;
            }
        }
        return null;
    }
}
