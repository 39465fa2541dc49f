/*
 * Fixes the generic response type to ItemList so the device list binds to a concrete class.
 */
package melnevex.lib.ookbeeme.service.userapi.device;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ListResponse extends ApiResponse<ItemList> {
}
