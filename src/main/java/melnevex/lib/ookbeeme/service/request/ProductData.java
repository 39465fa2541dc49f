package melnevex.lib.ookbeeme.service.request;

/**
 * The product of a ProductResponse: the shared product (RequestProduct) as the player reads it.
 */
public class ProductData extends RequestProduct {
}
