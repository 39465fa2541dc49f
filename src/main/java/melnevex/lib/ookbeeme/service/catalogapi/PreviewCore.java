/*
 * Gives ApiResponse the concrete type PageGroupInfo, so a class literal carries the payload type.
 */
package melnevex.lib.ookbeeme.service.catalogapi;

import melnevex.lib.ookbeeme.service.ApiResponse;
import melnevex.lib.ookbeeme.service.userapi.PageGroupInfo;

public class PreviewCore extends ApiResponse<PageGroupInfo> {
   }
