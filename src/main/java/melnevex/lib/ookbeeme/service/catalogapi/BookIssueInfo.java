package melnevex.lib.ookbeeme.service.catalogapi;

/**
 * A book's issue in the catalog; the same fields as MagazineIssueInfo.
 */
public class BookIssueInfo extends MagazineIssueInfo {
}
