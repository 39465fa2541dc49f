/*
 * Common getters that let different product sources be read through one type.
 */
package melnevex.lib.v3.data.adapter;

public interface ProductInfo {

    String getTitle();

    String getCoverUrl();

    String getSubtitle();

    String getPrice();

    String getId();

    boolean isFree();
}
