package melnevex.lib.ookbeeme.service.config;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a java.util.Map<String, Object>.
 */
public class MeResponse extends ApiResponse<java.util.Map<String, Object>> {
}
