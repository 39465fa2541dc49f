package melnevex.lib.ookbeeme.service.catalogapi;

/**
 * The children's book catalog of a country: the same two URLs as CatalogBookInfo.
 */
public class CatalogDisneyInfo extends CatalogBookInfo {
}
