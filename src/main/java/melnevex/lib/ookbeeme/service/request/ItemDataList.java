/*
 * Holds the JSON "items" array as ItemData objects behind ListContainer; the list starts empty,
 * and setList stores whatever list it is given, null included.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class ItemDataList implements ListContainer<ItemData> {
	@JsonProperty("items")
	private List<ItemData> items = new ArrayList<ItemData>();

	@Override
	public List<ItemData> getList() {
		return items;
	}

	@Override
	public void setList(List<ItemData> items) {
		this.items = items;
	}
}
