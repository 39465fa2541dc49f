/*
 * Response wrapper with the same payload type as CollectionLibraryBuffetCore.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class CollectionLibraryCore extends ApiResponse<CollectionLibraryBuffetListInfos>{
}
