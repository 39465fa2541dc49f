package melnevex.lib.ookbeeme.service.libraryapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The streaming URLs of a course chapter, best first: {"urls":[...]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkillLaneChapterStreamingUrlInfo {
    @JsonProperty("urls")
    private List<String> urls;

    /** The first non-empty URL, or null when there is none. */
    public String getFirstAvailableUrl() {
        if (urls != null) {
            for (String url : urls) {
                if (url != null && !url.isEmpty()) {
                    return url;
                }
            }
        }
        return null;
    }
}
