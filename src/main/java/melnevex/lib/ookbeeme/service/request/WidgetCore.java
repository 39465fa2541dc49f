package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply holding the widgets of one audio catalog category.
 */
public class WidgetCore extends ApiResponse<WidgetList> {
}
