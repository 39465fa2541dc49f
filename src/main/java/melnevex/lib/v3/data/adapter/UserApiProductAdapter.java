/*
 * Wraps a UserApiProduct as a ProductInfo, forwarding title, cover, subtitle, price and id to it.
 * isFree returns true whatever the product holds.
 */
package melnevex.lib.v3.data.adapter;

import melnevex.lib.ookbeeme.service.userapi.UserApiProduct;

public class UserApiProductAdapter implements ProductInfo {
    private UserApiProduct source;

    /**
     * Stores the reference and reads the wrapped product on each getter call, so later changes to
     * that product show through.
     */
    public UserApiProductAdapter(UserApiProduct product) {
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
        return source.getSubtitle();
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
