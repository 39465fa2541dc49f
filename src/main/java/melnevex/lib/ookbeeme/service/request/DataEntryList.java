/*
 * Holds the JSON "data" array as DataEntry objects behind the ListContainer interface; it starts
 * as an empty list, and setList swaps in the caller's list.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class DataEntryList implements ListContainer<DataEntry> {
	@JsonProperty("data")
	private List<DataEntry> data = new ArrayList<DataEntry>();

	@Override
	public void setList(List<DataEntry> list) {
		this.data = list;
	}

	@Override
	public List<DataEntry> getList() {
		return data;
	}
}
