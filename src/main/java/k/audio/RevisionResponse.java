/*
 * Typed response envelope whose payload is a RevisionInfo.
 */
package k.audio;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class RevisionResponse extends ApiResponse<RevisionInfo> { }
