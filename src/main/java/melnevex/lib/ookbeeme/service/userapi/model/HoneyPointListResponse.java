/*
 * Jackson fills the list from the reply's "items" array, and the ListContainer methods let shared
 * list code read the list or swap it.
 */
package melnevex.lib.ookbeeme.service.userapi.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The user's point history ("items").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HoneyPointListResponse implements ListContainer<HoneyPointItem> {
	/**
	 * Starts as an empty list, so getList gives an empty list rather than null when the reply has
	 * no "items" key.
	 */
	@JsonProperty("items")
	private List<HoneyPointItem> list = new ArrayList<HoneyPointItem>();

	@Override
	public void setList(List<HoneyPointItem> list) {
		this.list = list;
	}

	@Override
	public List<HoneyPointItem> getList() {
		return list;
	}
}
