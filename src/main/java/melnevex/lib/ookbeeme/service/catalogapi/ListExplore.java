package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * Wraps the "items" array of an explore response.
 */
public class ListExplore  implements ListContainer<ExploreItems> {

    /**
     * Constructor<br/>
     */
    public ListExplore() {

    }

    /**
     * Set the list of explore items <br/>
     */
    @Override
    public void setList(List<ExploreItems> exploreitems) {
        // Stores the reference as is. A null argument makes getList return null, unlike the empty
        // list a new instance starts with.
        this.exploreitems = exploreitems;
    }

    /**
     * List of explore items <br/>
     */
    @JsonProperty("items")
    private List<ExploreItems> exploreitems = new ArrayList<ExploreItems>();

    /**
     * Get list
     * @return The list.
     */
    @Override
    public List<ExploreItems> getList() {
        return exploreitems;
    }

}
