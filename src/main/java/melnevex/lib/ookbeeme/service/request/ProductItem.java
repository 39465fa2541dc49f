package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

/**
 * A product is also its own list container. getList and getWidgets expose the same "widgets"
 * field, so products nest into a tree.
 */
public class ProductItem implements ListContainer<ProductItem>{
	/**
	 * The price is kept as the string received; nothing here parses it as a number.
	 */
	@JsonProperty("price")
	private String price;
	@JsonProperty("description")
	private String description;
	@JsonProperty("imageUrl")
	private String imageUrl;
	@JsonProperty("linkUrl")
	private String linkUrl;
	@JsonProperty("title")
	private String title;
	/**
	 * Starts empty, so JSON without "widgets" leaves an empty list rather than null.
	 */
	@JsonProperty ("widgets")
	private List<ProductItem> widgets = new ArrayList<ProductItem>();

	@Override
	public List<ProductItem> getList() {
		return widgets;
	}

	@Override
	public void setList(List<ProductItem> list) {
		// Writes the same field as setWidgets.
		this.widgets = list;
	}

	/**
	 * @return the price
	 */
	public String getPrice() {
		return price;
	}

	/**
	 * @param price the price to set
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the linkUrl
	 */
	public String getLinkUrl() {
		return linkUrl;
	}

	/**
	 * @param linkUrl the linkUrl to set
	 */
	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the widgets
	 */
	public List<ProductItem> getWidgets() {
		return widgets;
	}

	/**
	 * @param widgets the widgets to set
	 */
	public void setWidgets(List<ProductItem> widgets) {
		this.widgets = widgets;
	}
}
