package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a SkillLanePartsInfoServiceV4.
 */
public class SkillLaneCourseResult extends ApiResponse<SkillLanePartsInfoServiceV4> {
}
