package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a UserSyncBookMarkInfo.
 */
public class UserSyncLastPageCore extends ApiResponse<UserSyncBookMarkInfo> {
}
