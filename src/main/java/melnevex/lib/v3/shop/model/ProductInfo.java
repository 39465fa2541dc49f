/*
 * A mutable holder for one product's title, description, count, type and position, with a plain
 * getter and setter for each.
 */
package melnevex.lib.v3.shop.model;

/**
 * Fields start as null or 0 until set, and the setters store any value, including negative counts
 * or positions, without checks.
 */
public class ProductInfo {
    private String title;
    private String description;
    private int count;
    private String type;
    private int position;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    public String getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
