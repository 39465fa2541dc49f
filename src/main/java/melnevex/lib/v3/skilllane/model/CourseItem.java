package melnevex.lib.v3.skilllane.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One chapter (video) of a course outline, also read from a course part's JSON (snake_case keys,
 * ids as strings). The streaming URL is empty until the library service has returned it for this
 * chapter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CourseItem implements Serializable {

    @JsonProperty(value = "id")
    private String id;
    @JsonProperty(value = "video_id")
    private String videoId;
    @JsonProperty(value = "name")
    private String name;
    private String streamingUrl;

    public CourseItem() {
    }

    public CourseItem(String id, String videoId, String name, String streamingUrl) {
        this.id = id;
        this.videoId = videoId;
        this.name = name;
        this.streamingUrl = streamingUrl;
    }

    public String getId() {
        return id;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getName() {
        return name;
    }

    public String getStreamingUrl() {
        return streamingUrl;
    }
}
