/*
 * API response wrapper whose payload is a CollectionLibraryBuffetListInfos.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.ApiResponse;

public class CollectionLibraryBuffetCore extends ApiResponse<CollectionLibraryBuffetListInfos>{
}
