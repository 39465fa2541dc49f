package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a UserSyncLastPageInfo.
 */
public class UserSyncLastPageCore extends ApiResponse<UserSyncLastPageInfo> {
}
