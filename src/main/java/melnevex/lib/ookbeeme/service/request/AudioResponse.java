package melnevex.lib.ookbeeme.service.request;

import melnevex.lib.ookbeeme.service.ApiResponse;

/**
 * Reply holding one audiobook of the audio catalog.
 */
public class AudioResponse extends ApiResponse<AudioBookInfo> {
}
