package melnevex.lib.v3.model.response;

/**
 * The store's reply to an item-url request (GetItemURL): the link to the item, used to share it.
 */
public class ItemResponse {

    private String url;

    public ItemResponse() {
    }

    public ItemResponse(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
