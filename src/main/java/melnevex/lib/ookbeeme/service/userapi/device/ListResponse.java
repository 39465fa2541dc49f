package melnevex.lib.ookbeeme.service.userapi.device;

import melnevex.lib.ookbeeme.service.BaseResponse;

/**
 * Binds the envelope's payload as an ItemList.
 */
public class ListResponse extends BaseResponse<ItemList> {
}
