package melnevex.lib.ookbeeme.service.userapi.subscription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A magazine the user subscribes to. "Active" (new issues come to the shelf) is kept on the device
 * and shown as the row's switch.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionItem {

    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    private boolean active;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public boolean isSubscribed() {
        return active;
    }

    public void setSubscribed(boolean active) {
        this.active = active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
