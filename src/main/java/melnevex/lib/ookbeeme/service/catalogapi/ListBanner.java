/*
 * Wraps the banner array that Jackson reads from the JSON key items as a list of BannerInfo,
 * exposed through the ListContainer interface.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * Banner list data <br/>
 * <br/>
 */
public class ListBanner implements ListContainer<BannerInfo> {


	/**
	 * Constructor<br/>
	 */
	public ListBanner() {

	}

	/**
	 * List objects <br/>
	 */
    @JsonProperty("items")
    private List<BannerInfo> _list = new ArrayList<BannerInfo>();

    @Override
    public void setList(List<BannerInfo> list) {
        // Stores the passed reference itself, so passing null makes getList return null.
        this._list = list;
    }

    @Override
    public List<BannerInfo> getList() {
        return _list;
    }

}
