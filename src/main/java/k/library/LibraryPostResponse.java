package k.library;

import api.model.ApiResponseData;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Response envelope carrying generic ApiResponseData for the library post.
 */
public class LibraryPostResponse extends ApiResponse<ApiResponseData> {
}
