package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class WidgetList implements ListContainer<WidgetItem> {
	/**
	 * Bound to the "widgets" JSON array. It starts empty, so a missing key leaves an empty list.
	 */
	@JsonProperty("widgets")
	private List<WidgetItem> widgets = new ArrayList<WidgetItem>();

	@Override
	public void setList(List<WidgetItem> list) {
		this.widgets = list;
	}

	@Override
	public List<WidgetItem> getList() {
		return widgets;
	}
}
