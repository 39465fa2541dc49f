package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a SkillLaneChapterStreamingUrlInfo.
 */
public class SkillLaneChapterStreamingUrlResult extends ApiResponse<SkillLaneChapterStreamingUrlInfo> {
}
