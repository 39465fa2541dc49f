/*
 * Keeps all of the book detail screen's behaviour for Disney books, reports DISNEYBOOK as its
 * content type, and turns off the request for other books by the same author.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;

public class DisneyBookDetailFragment extends BookDetailFragment {

    /**
     * Writes the same three argument keys as BookDetailFragment.newInstance, and onCreate reads
     * them back.
     */
    public static DisneyBookDetailFragment newInstance2(int viewId, String magazineName, String magazineCode) {
        DisneyBookDetailFragment fragment = new DisneyBookDetailFragment();
        Bundle b = new Bundle();
        b.putString("magazine_issue_code", magazineCode);
        b.putString("magazine_issue_name", magazineName);
        b.putInt("view_id", viewId);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // view_id falls back to 0 when absent.
        int id = getArguments().getInt("view_id", 0);
        String code = getArguments().getString("magazine_issue_code");
        String name = getArguments().getString("magazine_issue_name");

        setDetailArgs(id, name, code);
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.DISNEYBOOK;
    }

    @Override
    protected boolean requestsAuthorBooks() {
        return false;
    }

    @Override
    protected void onDetailBound(MagazineDetail detail) {
        super.onDetailBound(detail);
    }
}
