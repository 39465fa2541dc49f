/*
 * Jackson model of one catalog entry: its locale, name and display text, sub-catalogs for books,
 * magazines, audio and Disney books, repository URLs, item groups and country code. Two fields
 * have no JSON mapping and hold client-side state: whether this package is selected, and an
 * untyped localised object.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class CatalogInfo {

	@JsonProperty("localeId")
	private String localeId;

	@JsonProperty("name")
	private String name;

	@JsonProperty("books")
	private CatalogBookInfo books;

	@JsonProperty("magazines")
	private CatalogMagazineInfo magazines;

	@JsonProperty("audio")
	private CatalogAudioInfo audio;

	@JsonProperty("disneyBooks")
	private CatalogDisneyInfo disneyBooks;

	@JsonProperty("displayText")
	private String displayText;

	@JsonProperty("magazineItemRepositoryUrl")
	private String magazineItemRepositoryUrll;

	@JsonProperty("itemRepositoryUrl")
	private String itemResUrl;

	@JsonProperty("bannerRepositoryUrl")
	private String bannerUrl;

	@JsonProperty("itemGroups")
	private List<MagazineGroupInfo> magazineGroup = new ArrayList<MagazineGroupInfo>();

	@JsonProperty("bookItemRepositoryUrl")
	private String bookItemRepositoryUrl;

	@JsonProperty("countryCode")
	private String countryCode;

	/**
	 * Selection state that is changed only through setSelectedPackage, not by the JSON keys above.
	 */
	private boolean isSelectedPackage;
	private Object localisedObject;

	public boolean isSelectedPackage() {
		return isSelectedPackage;
	}

	public void setSelectedPackage(boolean isSelectedPackage) {
		this.isSelectedPackage = isSelectedPackage;
	}

	public CatalogInfo() {
	}

	public CatalogBookInfo getCatalogBook() {
		return books;
	}
	public void setCatalogBook(CatalogBookInfo books) {
		this.books = books;
	}
	public CatalogAudioInfo getCatalogAudio() {
		return audio;
	}
	public CatalogMagazineInfo getCatalogMagazine() {
		return magazines;
	}
	public CatalogDisneyInfo getCatalogDisneyBooks() {
		return disneyBooks;
	}
	public void setCatalogMagazine(CatalogMagazineInfo magazines) {
		this.magazines = magazines;
	}
	public void setCatalogAudio(CatalogAudioInfo audio) {
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Some accessors differ from their JSON keys: this writes displayText, setLocalId writes
	 * localeId, and the item and banner response URL getters return itemRepositoryUrl and
	 * bannerRepositoryUrl.
	 */
	public void setDisplayName(String name) {
		this.displayText = name;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setItemResUrl(String itemResUrl) {
		this.itemResUrl = itemResUrl;
	}

	public String getItemResponseUrl() {
		return itemResUrl;
	}

	public String getBannerResponseUrl() {
		return bannerUrl;
	}

	public void setLocalId(String localId) {
		this.localeId = localId;
	}

	public String getLocalId() {
		return localeId;
	}

	/**
	 * Returns the field's own list, not a copy; the wildcard type lets callers read groups but not
	 * add them. The list starts empty when the JSON omits itemGroups.
	 */
	public List<? extends MagazineGroupInfo> getMagazineGroup() {
		return magazineGroup;
	}

	/**
	 * A missing country code reads as an empty string.
	 */
	public String getCountryCode() {
		return countryCode == null ? "" : countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getMagazineItemRepositoryUrll() {
		return magazineItemRepositoryUrll;
	}

	public String getBookItemRepositoryUrl() {
		return bookItemRepositoryUrl;
	}
}
