/*
 * Response envelope whose payload is a ValueInfo holding one integer.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ValueResponse extends ApiResponse<ValueInfo> {

}
