/*
 * An API response whose payload is a CatalogListResponse, with nothing added to ApiResponse.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.CatalogListResponse;

public class CatalogPackageCore extends ApiResponse<CatalogListResponse> {
}
