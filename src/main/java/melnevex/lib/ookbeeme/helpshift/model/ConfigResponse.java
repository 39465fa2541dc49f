/*
 * Typed API response whose data payload is a ConfigValue.
 */
package melnevex.lib.ookbeeme.helpshift.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class ConfigResponse extends ApiResponse<ConfigValue>  {
}
