/*
 * Fetches the library with an authenticated GET into LibraryCore and builds its magazine grouping
 * before returning.
 */
package melnevex.lib.ookbeeme.service.libraryapi.model;

import melnevex.lib.ookbeeme.service.userapi.AuthorRestApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;

public class LibraryJsonRequest extends AuthorRestApi<LibraryCore> {
    public LibraryJsonRequest(String url, AuthSession auth) {
        super(LibraryCore.class, url, auth);

    }

    @Override
    public LibraryCore loadDataFromNetwork() throws Exception {
        LibraryCore libraryCore = this.getAuthorRest().getForObject(this.getUrl(), LibraryCore.class);
        // A response whose data is null throws NullPointerException here.
        libraryCore.getData().makeGroupMagazine();
        return libraryCore;
    }
}
