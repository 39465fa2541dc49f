/*
 * API response wrapper whose data payload is an ItemInfo.
 */
package melnevex.lib.ookbeeme.service.userapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ItemListCore extends ApiResponse<ItemInfo> {

    public ItemListCore() {
        super();
    }
}
