/*
 * Holds a product as Jackson reads it from the user service. Keys the class does not name are
 * skipped, and missing fields stay null. The id and the price are kept as text, so no number
 * parsing or formatting happens here.
 */
package melnevex.lib.ookbeeme.service.userapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A product as the user service lists it: id, title, subtitle, cover and price text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserApiProduct {
    @JsonProperty("id")
    private String id;
    @JsonProperty("title")
    private String title;
    @JsonProperty("subtitle")
    private String subtitle;
    @JsonProperty("coverUrl")
    private String coverUrl;
    @JsonProperty("price")
    private String price;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getPrice() {
        return price;
    }
}
