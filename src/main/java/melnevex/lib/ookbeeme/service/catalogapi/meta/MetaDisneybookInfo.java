package melnevex.lib.ookbeeme.service.catalogapi.meta;

/**
 * A children's book in a meta list; the same fields as MetaBookInfo.
 */
public class MetaDisneybookInfo extends MetaBookInfo {
}
