package melnevex.lib.ookbeeme.service.book;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a java.util.Map<String, Object>.
 */
public class ServiceResponse extends ApiResponse<java.util.Map<String, Object>> {
}
