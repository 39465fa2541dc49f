package melnevex.lib.ookbeeme.service.catalogapi;

/**
 * The audio catalog of a country: the same two URLs as CatalogBookInfo.
 */
public class CatalogAudioInfo extends CatalogBookInfo {
}
