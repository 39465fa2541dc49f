package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One content type of a country catalog (here books; the magazine, audio and children's catalogs
 * extend it): where its item groups and its banners are read from.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatalogBookInfo {
	@JsonProperty("itemRepositoryUrl")
	private String itemResponseUrl;
	@JsonProperty("bannerRepositoryUrl")
	private String bannerResponseUrl;

	public String getItemResponseUrl() {
		return itemResponseUrl;
	}

	public String getBannerResponseUrl() {
		return bannerResponseUrl;
	}
}
