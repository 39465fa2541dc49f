package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a SchemeMagazineIssueInfo.
 */
public class SchemeMagazineIssueInfoCore extends ApiResponse<SchemeMagazineIssueInfo> {
}
