/*
 * Holds the catalog entry response: the base URLs of the item repository and the banner
 * repository, which Jackson binds from the annotated JSON keys. The accessors are plain and do no
 * validation.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MainCatalogInfo  {

	@JsonProperty("itemRepositoryUrl")
	private String itemRepositoryUrl;
	
	@JsonProperty("bannerRepositoryUrl")
	private String bannerRepositoryUrl;

	
	public String getItemRepositoryUrl() {
		return itemRepositoryUrl;
	}
	
	public void setItemRepositoryUrl(String itemRepositoryUrl) {
		this.itemRepositoryUrl = itemRepositoryUrl;
	}

	public String getBannerRepositoryUrl() {
		return bannerRepositoryUrl;
	}

	public void setBannerRepositoryUrl(String bannerRepositoryUrl) {
		this.bannerRepositoryUrl = bannerRepositoryUrl;
	}
	
	
}
