package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.loader.core.BaseCore;

/**
 * BaseCore typed to the magazine library list payload.
 */
public class GetMagazineLibraryCore extends BaseCore<ListGetMagazineLibrary> {
}
