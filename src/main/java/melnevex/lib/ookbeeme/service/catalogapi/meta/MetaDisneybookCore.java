package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListMetaDisneybookInfo.
 */
public class MetaDisneybookCore extends ApiResponse<ListMetaDisneybookInfo> {
}
