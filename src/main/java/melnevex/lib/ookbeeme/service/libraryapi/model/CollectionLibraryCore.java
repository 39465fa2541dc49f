package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.loader.core.BaseCore;

/**
 * BaseCore typed to the collection list payload.
 */
public class CollectionLibraryCore extends BaseCore<CollectionLibraryListInfos>{
}
