package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a MagazineIssueInfo.
 */
public class MagazineIssueCore extends ApiResponse<MagazineIssueInfo> {
}
