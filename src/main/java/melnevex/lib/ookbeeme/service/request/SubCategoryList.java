package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * Jackson fills this from the "subCate" array. It starts empty, so a missing key gives an empty
 * list, not null.
 */
public class SubCategoryList implements ListContainer<SubCategory> {
	@JsonProperty("subCate")
	private List<SubCategory> subCategories = new ArrayList<SubCategory>();

	@Override
	public List<SubCategory> getList() {
		return subCategories;
	}

	@Override
	public void setList(List<SubCategory> list) {
		// Keeps the caller's list itself, so a null passed here makes getList return null.
		this.subCategories = list;
	}
}
