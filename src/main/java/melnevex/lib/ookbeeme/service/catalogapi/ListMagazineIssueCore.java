package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListMagazineIssue.
 */
public class ListMagazineIssueCore extends ApiResponse<ListMagazineIssue> {
}
