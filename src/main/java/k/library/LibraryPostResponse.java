package k.library;

import melnevex.lib.ookbeeme.service.ApiResponse2;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Response envelope carrying the success flag and user message (ApiResponse2) of the library post.
 */
public class LibraryPostResponse extends ApiResponse<ApiResponse2> {
}
