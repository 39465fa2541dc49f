/*
 * Holds the JSON "items" array as ItemInfo objects behind ListContainer; the list starts empty,
 * and setList replaces it with the caller's list as given.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class ItemInfoList implements ListContainer<ItemInfo> {
	@JsonProperty("items")
	private List<ItemInfo> items = new ArrayList<ItemInfo>();

	@Override
	public List<ItemInfo> getList() {
		return items;
	}

	@Override
	public void setList(List<ItemInfo> list) {
		this.items = list;
	}
}
