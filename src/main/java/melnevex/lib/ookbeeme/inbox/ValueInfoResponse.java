/*
 * Response envelope whose payload is an IntValueInfo holding one integer.
 */
package melnevex.lib.ookbeeme.inbox;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ValueInfoResponse extends ApiResponse<IntValueInfo> {

}
