/*
 * An API response carrying a CatalogListResponse payload; it adds no members to ApiResponse.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.CatalogListResponse;

public class CatalogPackageInfo extends ApiResponse<CatalogListResponse> {
}
