/*
 * One node of a widget tree as mapped by Jackson: price, description, image and link URLs, title,
 * and nested widgets of the same type, exposed through ListContainer's getList and setList.
 */
package melnevex.lib.ookbeeme.service.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.ListContainer;

public class WidgetItem implements ListContainer<WidgetItem> {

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
     * Starts as an empty list, so getList on a new item returns a list; setList replaces the list
     * outright with whatever is passed, including null.
     */
    @JsonProperty("widgets")
    private List<WidgetItem> widgets = new ArrayList<>();

    @Override
    public List<WidgetItem> getList() {
        return widgets;
    }

    @Override
    public void setList(List<WidgetItem> object) {
        widgets = object;
    }

    /**
     * The price is kept as the raw string from the JSON, not parsed.
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
