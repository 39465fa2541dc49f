package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListMetaBookInfo.
 */
public class MetaBookCore extends ApiResponse<ListMetaBookInfo> {
}
