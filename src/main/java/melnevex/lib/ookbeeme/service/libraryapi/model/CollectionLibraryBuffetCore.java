package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.loader.core.BaseCore;

/**
 * BaseCore typed to the buffet collection list payload.
 */
public class CollectionLibraryBuffetCore extends BaseCore<CollectionLibraryBuffetListInfos>{
}
