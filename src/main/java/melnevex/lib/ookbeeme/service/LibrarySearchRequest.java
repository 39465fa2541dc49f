/*
 * Searches the library already held in LibraryCache rather than the network. loadDataFromNetwork
 * just runs search, which keeps the issues whose magazine name or title contains the query,
 * ignoring case.
 */
package melnevex.lib.ookbeeme.service;

import java.util.List;

import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;

public class LibrarySearchRequest extends com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest {
    private String query;

    @Override
    public Object loadDataFromNetwork() throws Exception {
        return search();
    }

    public LibrarySearchRequest(String query) {
        super(LibraryCore.class);
        // The query is lowercased once here, so each comparison in search only has to lowercase
        // the issue side.
        this.query = query.toLowerCase();
    }

    public LibraryCore search() throws Exception {
        LibraryCache libraryCache = LibraryCache.getInstance();
        List<LibraryIssueInfo> listIssue = libraryCache.getMagazineCore().getData().getList();
        LibraryCore libraryCore = new LibraryCore();
        List<LibraryIssueInfo> searchResults = libraryCore.getData().getList();


        for (LibraryIssueInfo issue : listIssue) {
            if (issue.getMagazineName().toLowerCase().contains(query) ||
                    issue.getTitle().toLowerCase().contains(query)
            ) {
                searchResults.add(issue);
            }
        }

        // Grouping runs on the same data whose list received the matches.
        libraryCore.getData().makeGroupMagazine();

        return libraryCore;
    }
}
