package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The "items" of an audiobook chapter list reply: one SyncPlanner per chapter.
 */
public class AbItemList implements ListContainer<SyncPlanner> {
	@JsonProperty("items")
	private List<SyncPlanner> items = new ArrayList<SyncPlanner>();

	@Override
	public List<SyncPlanner> getList() {
		return items;
	}

	@Override
	public void setList(List<SyncPlanner> list) {
		this.items = list;
	}
}
