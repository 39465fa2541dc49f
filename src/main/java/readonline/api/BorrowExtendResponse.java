package readonline.api;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.ApiResponse2;

/**
 * Reply to a borrow extension: the success flag and user message.
 */
public class BorrowExtendResponse extends ApiResponse<ApiResponse2> {
}
