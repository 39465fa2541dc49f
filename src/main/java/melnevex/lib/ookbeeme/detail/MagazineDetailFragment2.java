/*
 * Adds page count, interactive size and rank to the parent's magazine detail views. When the
 * parent reports the detail ready, it requests the magazine's issue list by code and passes the
 * reply straight to setIssues, then calls trackIssueView for the current issue. Issue metadata is
 * bound only while the fragment is attached to an activity.
 */
package melnevex.lib.ookbeeme.detail;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.List;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazineIssueCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;

public class MagazineDetailFragment2 extends MagazineDetailFragment {
    private TextView pageCountView;
    private TextView rankView;
    private TextView interactiveSizeView;
    @Override
    protected void findViews(View root) {
        super.findViews(root);
        pageCountView = (TextView)root.findViewById(R.id.txt_digital_pagecount_detail);
        interactiveSizeView = (TextView)root.findViewById(R.id.txt_interactive_size_detail);
        rankView = (TextView)root.findViewById(R.id.txt_melnevex_rank);
    }

    @Override
    protected void bindDetail(MagazineDetail detail) {
        // Unlike the book screen, the parent binds first and the types are forced to MAGAZINE
        // afterwards; a null detail gets no extra fields.
        super.bindDetail(detail);
        if(detail != null) {
            detail.forceType(ContentType.MAGAZINE);
            magazineDetail.forceType(ContentType.MAGAZINE);
            // A zero digital page count leaves the text as it was; 48 shows as 48 followed by the
            // localized Page word.
            if (detail.getDigitalPageCount() != 0) {
                pageCountView.setText(detail.getDigitalPageCount() + " " + getResources().getString(R.string.Page));
            }
            rankView.setText(getRankText(detail));
        }
    }

    /**
     * Hands the returned list to setIssues unchanged; failures are ignored.
     */
    private ResponseCallback<ListMagazineIssueCore> issueListListener = new ResponseCallback<ListMagazineIssueCore>() {
        @Override
        public void onSuccess(ListMagazineIssueCore result) {
            List<MagazineIssueInfo> issues = result.getData().getList();
            setIssues(issues);
        }

        @Override
        public void onFailure(ServiceError error) {

        }
    };

    @Override
    protected void bindIssueMetadata(MagazineIssueInfo issue) {
        // Skipped when detached, because getResources needs the fragment to be attached.
        if(getActivity() != null) {
            if (issue.getDigitalPageCount() != 0) {
                pageCountView.setText(issue.getDigitalPageCount() + " " + getResources().getString(R.string.Page));
            }
            if (issue.getDigitalInterActiveDisplayText() != null && !issue.getDigitalInterActiveDisplayText().isEmpty()) {
                interactiveSizeView.setText(issue.getDigitalInterActiveDisplayText());
            } else {
                // A null or empty interactive text shows N/A with a leading space.
                interactiveSizeView.setText(" N/A");
            }
            super.bindIssueMetadata(issue);
        }
    }

    @Override
    protected void onMagazineDetailReady(MagazineDetail detail) {
        // Unlike the book screen, no cover price, metadata or library toggle is bound here; only
        // the issue list is requested and the view tracked.
        getTracker().requestListMagazineIssues2(detail.getCode(), issueListListener);
        if (currentIssue != null) {
            trackIssueView(currentIssue);
        }
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.MAGAZINE;
    }

    public static MagazineDetailFragment2 newInstance(int viewId, String magazineName, String magazineCode) {
        MagazineDetailFragment2 fragment = new MagazineDetailFragment2();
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
        // Keys match those newInstance writes; view_id falls back to 0.
        int id = getArguments().getInt("view_id", 0);
        String code = getArguments().getString("magazine_issue_code");
        String name = getArguments().getString("magazine_issue_name");

        setDetailArgs(id, name, code);
    }

    @Override
    protected void onLibraryLoaded(LibraryCore core) {
        // The toggle waits until the magazine part of the library cache is ready.
        if (LibraryCache.getInstance().isMagazineReady()) {
            updateLibraryToggle();
        }
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.About_this_magazine);
    }
}
