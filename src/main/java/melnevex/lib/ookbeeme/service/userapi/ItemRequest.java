package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Response wrapper that types ApiResponse's payload as Item.
 */
public class ItemRequest extends ApiResponse<Item> {
}
