/*
 * Catalog list reply bound by Jackson, with the default catalog's index, served to list code
 * through ListContainer.
 */
package melnevex.lib.ookbeeme.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;

public class CatalogListResponse implements
		ListContainer<CatalogInfo> {

	@JsonProperty("defaultCatalogIndex")
	private int defaultCatalogIndex;
	@JsonProperty("catalogs")
	private List<CatalogInfo> catalogs = new ArrayList();

	public CatalogListResponse() {

	}

	public int getDefaultCatalogIndex() {
		return defaultCatalogIndex;
	}

	@Override
	public List<CatalogInfo> getList() {
		return this.catalogs;
	}

	@Override
	public void setList(List<CatalogInfo> list) {
		this.catalogs = list;
	}

}
