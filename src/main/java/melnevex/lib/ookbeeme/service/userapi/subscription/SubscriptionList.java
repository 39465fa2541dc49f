package melnevex.lib.ookbeeme.service.userapi.subscription;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The user's subscriptions: {"items":[SubscriptionItem]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubscriptionList implements ListContainer<SubscriptionItem> {
    @JsonProperty("items")
    private List<SubscriptionItem> items = new ArrayList<>();

    @Override
    public void setList(List<SubscriptionItem> list) {
        items = list;
    }

    @Override
    public List<SubscriptionItem> getList() {
        return items;
    }
}
