/*
 * Wraps a RequestProduct so it can be read as a ProductInfo. It passes title, cover, price and id
 * through, always returns null for the subtitle and always returns true for isFree.
 */
package melnevex.lib.v3.data.adapter;

import melnevex.lib.ookbeeme.service.request.RequestProduct;

public class RequestProductAdapter implements ProductInfo {
    private RequestProduct source;

    /**
     * Stores the product as given. A null product makes every pass-through getter throw
     * NullPointerException.
     */
    public RequestProductAdapter(RequestProduct product) {

        source = product;
    }

    @Override
    public String getTitle() {
        return source.getTitle();
    }

    @Override
    public String getCoverUrl() {
        return source.getCoverUrl();
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    @Override
    public String getPrice() {
        return source.getPrice();
    }

    @Override
    public String getId() {
        return source.getId();
    }

    @Override
    public boolean isFree() {
        return true;
    }
}
