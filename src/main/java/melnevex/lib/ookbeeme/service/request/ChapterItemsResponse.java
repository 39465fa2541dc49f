package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply to an audiobook chapters request: the chapter list with titles, durations and sizes.
 */
public class ChapterItemsResponse extends ApiResponse<AbItemList> {
}
