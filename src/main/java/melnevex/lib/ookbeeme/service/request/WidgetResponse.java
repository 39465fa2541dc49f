package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply holding one widget of the audio catalog with its nested widgets.
 */
public class WidgetResponse extends ApiResponse<ProductItem> {
}
