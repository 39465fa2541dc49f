package melnevex.lib.v3.service.model;

/**
 * The store's reply to an item-url request (GetItemURL): the link to the item, used to share it.
 */
public class ItemUrlInfo {

    private String url;

    public ItemUrlInfo() {
    }

    public ItemUrlInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
