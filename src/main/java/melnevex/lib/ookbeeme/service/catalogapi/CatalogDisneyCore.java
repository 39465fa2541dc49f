package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a CatalogInfo.
 */
public class CatalogDisneyCore extends ApiResponse<CatalogInfo> {
}
