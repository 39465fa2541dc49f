package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * The "items" of an audiobook download reply: one ChapterInfo per chapter.
 */
public class YItemList implements ListContainer<ChapterInfo> {
	@JsonProperty("items")
	private List<ChapterInfo> items = new ArrayList<ChapterInfo>();

	@Override
	public List<ChapterInfo> getList() {
		return items;
	}

	@Override
	public void setList(List<ChapterInfo> list) {
		this.items = list;
	}
}
