package melnevex.lib.ookbeeme.service.catalogapi.meta;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * ApiResponse typed to carry a ListMetaAudioInfo.
 */
public class MetaAudioCore extends ApiResponse<ListMetaAudioInfo> {
}
