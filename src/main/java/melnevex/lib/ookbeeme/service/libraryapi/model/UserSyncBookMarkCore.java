package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListUserSyncBookMarkInfo.
 */
public class UserSyncBookMarkCore extends ApiResponse<ListUserSyncBookMarkInfo> {
}
