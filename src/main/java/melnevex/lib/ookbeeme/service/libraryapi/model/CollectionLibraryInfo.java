package melnevex.lib.ookbeeme.service.libraryapi.model;

/**
 * A shelf (collection) of the user as the library sync sees it; the collection replies fill
 * CollectionLibraryInfoForBuffet.
 */
public abstract class CollectionLibraryInfo {

    public abstract String getCollectionName();
}
