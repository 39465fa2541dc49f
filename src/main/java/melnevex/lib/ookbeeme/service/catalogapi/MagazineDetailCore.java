package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a MagazineDetail.
 */
public class MagazineDetailCore extends ApiResponse<MagazineDetail> {
}
