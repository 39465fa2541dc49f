package melnevex.lib.ookbeeme.service.userapi.subscription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The user's subscriptions: {"items":[SubscriptionItem]}, and on the user's subscription info the
 * permission state kept for analytics ("analyticsData", read back as PermissionStatus).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionList implements ListContainer<SubscriptionItem> {
    @JsonProperty("items")
    private List<SubscriptionItem> items = new ArrayList<>();

    @JsonProperty("analyticsData")
    private JsonNode analyticsData;

    @Override
    public void setList(List<SubscriptionItem> list) {
        items = list;
    }

    @Override
    public List<SubscriptionItem> getList() {
        return items;
    }

    public JsonNode getAnalyticsData() {
        return analyticsData;
    }
}
