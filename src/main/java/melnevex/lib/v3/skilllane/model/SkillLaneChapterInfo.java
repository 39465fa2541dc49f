package melnevex.lib.v3.skilllane.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * One chapter of a course part, read from JSON. Like its part, each field takes the snake_case key
 * in its annotation, and ids arrive as strings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SkillLaneChapterInfo implements Serializable {

    @JsonProperty(value = "id")
    private String id;
    @JsonProperty(value = "name")
    private String name;
    @JsonProperty(value = "video_id")
    private String videoId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVideoId() {
        return videoId;
    }
}
