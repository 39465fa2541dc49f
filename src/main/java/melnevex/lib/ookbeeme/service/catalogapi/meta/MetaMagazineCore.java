package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListMetaMagazineInfo.
 */
public class MetaMagazineCore extends ApiResponse<ListMetaMagazineInfo> {
}
