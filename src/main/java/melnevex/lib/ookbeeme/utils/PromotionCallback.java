package melnevex.lib.ookbeeme.utils;

/**
 * A link listener for the buy-package screen: a buypack/sku/[productId]/[packageId] link
 * (SchemeUrlHandler.routeBuyPack) arrives as onPromotion(sku, packageId); other links are ignored.
 */
public abstract class PromotionCallback extends DefaultMeListener {

  public abstract void onPromotion(String sku, String packageId);

  @Override
  public void openBuyPack(String productId, String voucher) {
    onPromotion(productId, voucher);
  }
}
