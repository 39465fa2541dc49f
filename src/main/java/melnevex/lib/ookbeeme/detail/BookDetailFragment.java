/*
 * Shows the details of a single book on top of the magazine detail screen. When the parent reports
 * the detail ready, it copies the cover price, binds the current issue's metadata and refreshes
 * the library toggle. Unless requestsAuthorBooks says otherwise, it also fetches other books by
 * the same author and turns them into MagazineIssueInfo entries for setIssues. Page count, file
 * size, interactive size, rank and supported formats go to views found in findViews. A try-sample
 * button appears once the detail carries a PDF sample with pages, and showSubscribeButton answers
 * false.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.utils.MagazineOpener;
import melnevex.lib.v3.app.AppConfig;

public class BookDetailFragment extends MagazineDetailFragment {
    private TextView authorView;
    private TextView pageCountView;
    private TextView fileSizeView;
    private TextView interactiveSizeView;
    private TextView rankView;
    private Button sampleButton;
    private ProgressBar progressBar;
    /**
     * Remembers that the sample button was shown, so onConfigurationChanged can show it again.
     */
    private boolean hasSample = false;

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * if pdf sample available, show try sample button
     */
    private void checkPdfSample(MagazineDetail detail) {
        // Reset first so a detail without a sample does not keep an earlier detail's state; this
        // method only ever shows the button, never hides it.
        hasSample = false;
        if (detail.getPdfSample() != null && detail.getPdfSample().getPageCount() > 0) {
            hasSample = true;
            updatePreviewVisibility();
        }
    }

    private void updatePreviewVisibility() {
        // Hides the progress bar and shows the button; a new click listener is attached on each
        // call.
        progressBar.setVisibility(View.GONE);
        sampleButton.setVisibility(View.VISIBLE);
        sampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sample only opens when the read permission check passes; the event label
                // joins magazine and issue names with " | ", so A and B give "A | B".
                if(checkReadPermission()){
                    AnalyticsApplication app = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                    app.trackEvent("discover-detail", "try-sample", currentIssue.getMagazineName() + " | " + currentIssue.getIssueName());
                    MagazineOpener mo = new MagazineOpener();
                    mo.openIssue(getActivity(), currentIssue.getIssueCode(), currentIssue, 1, magazineDetail);
                }

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(hasSample){
            updatePreviewVisibility();
        }
    }

    @Override
    protected void bindDetail(MagazineDetail detail) {
        // A null detail leaves every view as it is.
        if (detail != null) {
            // The cover price is copied onto magazineDetail before the parent binds.
            magazineDetail.setCoverPrice(detail.getPrintListPriceCurrencyDisplayText());
            // Both the incoming detail and magazineDetail are forced to BOOK before
            // super.bindDetail runs.
            detail.forceType(ContentType.BOOK);
            magazineDetail.forceType(ContentType.BOOK);
            super.bindDetail(detail);
            // Zero means no length, so the text is left untouched; a length of 250 shows as 250
            // followed by the localized Page word.
            if (detail.getPaperPrintLength() != 0) {
                setPageCountText(detail.getPaperPrintLength() + " " + getResources().getString(R.string.Page));
            }
            if (detail.getDigitalSizeDisplayText() != null) {
                setFileSizeText(detail.getDigitalSizeDisplayText());
            }

            rankView.setText(getRankText(detail));

            checkPdfSample(detail);
        }
    }

    private void setPageCountText(String text) {
        // Skips layouts without this view, where findViewById returned null.
        if(pageCountView != null) {
            pageCountView.setText(text);
        }
    }

    private void setFileSizeText(String text) {
        if (fileSizeView != null) {
            fileSizeView.setText(text);
        }
    }

    @Override
    protected void bindIssueMetadata(MagazineIssueInfo issue) {
        // Applies the same page count and file size rules as bindDetail, but reads them from the
        // issue.
        if (issue.getPaperPrintLength() != 0) {
            setPageCountText(issue.getPaperPrintLength() + " " + getResources().getString(R.string.Page));
        }
        if (issue.getDigitalSizeDisplayText() != null) {
            setFileSizeText(issue.getDigitalSizeDisplayText());
        }
        // A null or empty interactive size text shows N/A.
        if (issue.getDigitalInterActiveDisplayText() != null && !issue.getDigitalInterActiveDisplayText().isEmpty()) {
            interactiveSizeView.setText(issue.getDigitalInterActiveDisplayText());
        } else {
            interactiveSizeView.setText("N/A");
        }
        // The parent binds its own fields after the book fields are set, and the format line is
        // written after that.
        super.bindIssueMetadata(issue);

        // joins the supported formats, e.g. PDF/EPUB/IXVAVEL
        int support = 0;
        // The counter puts a slash only between entries: PDF and IXVAVEL give PDF/IXVAVEL, one
        // format gives just its name, and none gives " - ".
        String typeText = "";
        if (issue.isSupportsPdf()) {   typeText += "PDF"; support++;}
        if (issue.isSupportsEpub()) {  if (support > 0) typeText += "/";   typeText += "EPUB"; support++;}
        if (issue.isSupportsIxvavel()) {  if (support > 0) typeText += "/"; typeText += "IXVAVEL"; support++; }
        if (typeText.isEmpty()) typeText = " - ";
        // The home layout prefixes the localized type label, giving "<type> : PDF"; other layouts
        // give ": PDF".
        typeText = (isHomeLayout() ? (getResources().getString(R.string.type) + " : ") : ": ") + typeText;
        setTypeText(typeText);
    }

    /**
     * Hook with no action here; onMagazineDetailReady calls it before binding the issue metadata.
     */
    protected void onDetailBound(MagazineDetail detail) {

    }

    /**
     * Maps each of the author's books to a MagazineIssueInfo. The title fills both the title and
     * the magazine name, and the author fills both the magazine code and the issue name.
     * isSupportGeelane sets the IXVAVEL flag. A null list leaves issues unchanged, and an empty
     * list replaces issues but skips setIssues. Failures are ignored.
     */
    protected ResponseCallback<MetaBookCore> metaBookListener =  new ResponseCallback<MetaBookCore>() {
        @Override
        public void onSuccess(MetaBookCore result) {
            final List<MetaBookInfo> books = result.getData().getList();
            if(books == null){
                return;
            }
            issues = new ArrayList<MagazineIssueInfo>();
            for (MetaBookInfo book : books) {
                MagazineIssueInfo info = new MagazineIssueInfo();
                info.setCode(book.getCode());
                info.setTitle(book.getTitle());
                info.setMagazineName(book.getTitle());
                info.setMagazineCode(book.getAuthor());
                info.setIssueName(book.getAuthor());
                info.setCoverImageUrl(book.getCoverImageUrl());
                info.setPermissionLevel(book.getPermissionLevel());
                info.setSupportsEpub(book.isSupportsEpub());
                info.setSupportsIxvavel(book.isSupportGeelane());
                info.setSupportsPdf(book.isSupportsPdf());

                issues.add(info);
            }

            if(issues != null && issues.size() > 0) {
                setIssues(issues);
            }
        }

        @Override
        public void onFailure(ServiceError error) {

        }
    };

    @Override
    protected void onMagazineDetailReady(MagazineDetail detail) {
        // Steps run in order: copy the cover price, call the onDetailBound hook, bind the current
        // issue, request the author's other books if enabled, refresh the library toggle, and call
        // trackIssueView when there is a current issue.
        magazineDetail.setCoverPrice(detail.getPrintListPriceCurrencyDisplayText());
        onDetailBound(detail);
        bindIssueMetadata(currentIssue);
        if(requestsAuthorBooks()) {
            getTracker().requestBookByAuthor(getActivity(), detail.getAuthor(), metaBookListener);
        }

        updateLibraryToggle();

        if (currentIssue != null) {
            trackIssueView(currentIssue);
        }
    }

    /**
     * Hook deciding whether onMagazineDetailReady asks for other books by the same author; it
     * answers true here.
     */
    protected boolean requestsAuthorBooks()
    {
        return true;
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.BOOK;
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.About_this_book);
    }

    public static BookDetailFragment newInstance(int viewId, String magazineName, String magazineCode) {
        BookDetailFragment fragment = new BookDetailFragment();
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
        // The keys match those newInstance writes; view_id falls back to 0 when absent.
        int id = getArguments().getInt("view_id", 0);
        String code = getArguments().getString("magazine_issue_code");
        String name = getArguments().getString("magazine_issue_name");

        setDetailArgs(id, name, code);
    }

    @Override
    protected void onLibraryLoaded(LibraryCore core) {
        // Refreshes the toggle only once the book part of the library cache is ready.
        if (LibraryCache.getInstance().isBookReady()) {
            updateLibraryToggle();
        }
    }

    @Override
    protected void findViews(View root) {
        super.findViews(root);
        authorView = (TextView)root.findViewById(R.id.txt_backissue_or_author);
        pageCountView = (TextView)root.findViewById(R.id.txt_digital_pagecount_detail);
        fileSizeView = (TextView)root.findViewById(R.id.txt_file_size_detail);
        rankView = (TextView)root.findViewById(R.id.txt_melnevex_rank);
        interactiveSizeView = (TextView)root.findViewById(R.id.txt_interactive_size_detail);
        sampleButton = (Button)root.findViewById(R.id.get_sample_book_button);
        progressBar = (ProgressBar)root.findViewById(R.id.get_sample_book_progressBar);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        authorView.setText(getString(R.string.book_by_this_author));
        sampleButton.setText(getString(R.string.try_sample));
    }

    @Override
    protected void updateLibraryToggle() {
        super.updateLibraryToggle();
        // Hidden after the parent updates it, so the toggle stays hidden on this screen whatever
        // the parent set.
        addToggle.setVisibility(View.GONE);
    }

    @Override
    protected boolean showSubscribeButton() {
        return false;
    }

    @Override
    protected void onDetailLoaded(MagazineDetail detail) {
        // Converts the loaded detail to issue info of this screen's content type and binds it as
        // issue metadata.
        bindIssueMetadata(detail.toMagazineIssueInfo(getContentType()));
    }

}
