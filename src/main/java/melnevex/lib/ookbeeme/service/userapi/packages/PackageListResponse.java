package melnevex.lib.ookbeeme.service.userapi.packages;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a PackageList.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PackageListResponse extends ApiResponse<PackageList> {
}
