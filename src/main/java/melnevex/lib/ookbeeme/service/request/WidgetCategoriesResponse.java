package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply listing the audio catalog's widget categories.
 */
public class WidgetCategoriesResponse extends ApiResponse<SubCategoryList> {
}
