/*
 * Jackson fills the plan list from "items". The list starts empty, so getItems gives an empty list
 * when that key is missing.
 */
package melnevex.lib.ookbeeme.service.userapi.plan;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * The plans the user holds or may take: {"items":[PlanInfo]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlansInfo {
    @JsonProperty("items")
    private List<PlanInfo> items = new ArrayList<>();

    public List<PlanInfo> getItems() {
        return items;
    }
}
