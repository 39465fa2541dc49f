package melnevex.lib.ookbeeme.service.catalogapi;

/**
 * The magazine catalog of a country: the same two URLs as CatalogBookInfo.
 */
public class CatalogMagazineInfo extends CatalogBookInfo {
}
