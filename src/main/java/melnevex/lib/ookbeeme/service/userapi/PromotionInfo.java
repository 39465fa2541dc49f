/*
 * Holds one promotion as Jackson reads it from the reply. Keys the class does not name are
 * skipped, a missing id reads as 0, and missing text fields stay null. It has no setters and no
 * value constructor.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A promotion offered to the user: id, title, description and image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PromotionInfo {
    @JsonProperty("id")
    private int id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("description")
    private String description;
    @JsonProperty("imageUrl")
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
