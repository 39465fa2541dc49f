package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply to an audiobook download request: the chapters with their file URLs and keys.
 */
public class AuthorCore extends ApiResponse<YItemList> {
}
