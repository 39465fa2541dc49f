/*
 * Holds the JSON "items" array as ItemDetail objects behind ListContainer; the list starts empty,
 * and setList replaces it with the caller's list as given.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class ItemDetailList implements ListContainer<ItemDetail> {
	@JsonProperty("items")
	private List<ItemDetail> items = new ArrayList<ItemDetail>();

	@Override
	public void setList(List<ItemDetail> list) {
		this.items = list;
	}

	@Override
	public List<ItemDetail> getList() {
		return items;
	}
}
