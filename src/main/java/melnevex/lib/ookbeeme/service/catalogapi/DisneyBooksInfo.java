package melnevex.lib.ookbeeme.service.catalogapi;

/**
 * A children's book as a catalog item; it carries the same fields as MagazineInfo.
 */
public class DisneyBooksInfo extends MagazineInfo {
}
