/*
 * createSuccess wraps an ApiResponse2 whose success flag is true and message unset in a new reply.
 */
package melnevex.lib.ookbeeme.service;

public class SuccessResponse extends ApiResponse<ApiResponse2> {

	public static SuccessResponse createSuccess() {

		ApiResponse2 response = new ApiResponse2();

		response.setSuccess(true);
		SuccessResponse instance = new SuccessResponse();
		instance.setData(response);

		return instance;
	}

}
