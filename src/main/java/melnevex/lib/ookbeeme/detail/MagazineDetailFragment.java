/*
 * Shows the detail page for one catalog item (magazine, newspaper, book, Disney book or audio) and
 * lets the user read, preview, add to or remove from the library, subscribe and share it.
 * setDetailArgs must run before loadData, because it fixes contentType, sourceCode and issueCode,
 * which every request reads. loadData takes the magazine from CatalogHolder and requests its
 * detail. bindMagazineDetail then fills the header and sets selectedIssue, by an extra issue
 * request for magazines and newspapers or from the detail itself for other types, and calls the
 * subclass hook onMagazineDetailReady. The list passed to setIssues fills the back-issue strip,
 * and tapping an entry swaps it with the header issue and reloads its detail. The fields
 * pendingIssues, libraryIssues, inLibrary and subscribed keep the add and subscribe toggles in
 * step with requests in flight and with LibraryCache.
 */
package melnevex.lib.ookbeeme.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.melnevex.buffet.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.TimeZone;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.adapter.IssueListAdapter;
import melnevex.lib.analytic.event.EventAttributes;
import melnevex.lib.audio.player.ShareHelper;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.DrawerActionCallback;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.MenuActionHandler;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.custom.ExpandableTextView;
import melnevex.lib.ookbeeme.custom.ObservableScrollView;
import melnevex.lib.ookbeeme.custom.SamplePlayer;
import melnevex.lib.ookbeeme.database.MeOrmDatabaseManager;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.dialog.PreviewDialogFragment;
import melnevex.lib.ookbeeme.item.BackIssueCoverItemView;
import melnevex.lib.ookbeeme.item.DetailCoverItemView;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazine;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetailCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineGroupInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueCore;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionListCore;
import melnevex.lib.ookbeeme.service.userapi.subscription.MagazineSubscriptionCore;
import melnevex.lib.ookbeeme.service.userapi.subscription.SubscriptionList;
import melnevex.lib.ookbeeme.utils.LibraryUtils;
import melnevex.lib.ookbeeme.utils.NetworkErrorHelper;
import melnevex.lib.ookbeeme.utils.ScrollListener;
import melnevex.lib.runtime.permission.RuntimePermissionHelper;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.storage.StorageManager;
import melnevex.lib.v3.storage.StorageUtils;
import melnevex.lib.v3.ui.custom.AutoResizeTextView;

import org.lucasr.twowayview.TwoWayView;

/**
 * Abstract base for the detail screens. Subclasses supply the content type, the screen title and
 * the onMagazineDetailReady and onLibraryLoaded hooks. As a ScrollListener it slides the phone
 * read bar in and out while the page scrolls.
 */
public abstract class MagazineDetailFragment extends UserServiceFragment implements ScrollListener {

    protected static final String issueCodeExtra = "magazine_issue_code";
    protected static final String issueNameExtra = "magazine_issue_name";
    protected static final String viewIdExtra = "view_id";
    /**
     * Static, so one callback is shared by every instance. It is set through setListener and run
     * by the Store button of the authorize dialog when it is non-null.
     */
    private static DrawerActionCallback sListener;
    /**
     * Taken from CatalogHolder on the first loadData. Its code is what subscribe, unsubscribe and
     * the subscription check in setIssues send and compare, so those paths need loadData to have
     * run first.
     */
    protected MagazineInfo magazine;

    protected TextView fileSizeText;

    protected TextView availableDateText;

    protected LinearLayout previewLayout;

    protected ToggleButton subscribeToggle;

    protected ToggleButton addToggle;

    /**
     * The issue that read, add, preview and share act on. It is set by the issue request in
     * bindMagazineDetail, from the detail for non-periodicals, by a back-issue tap, or by a pick
     * in the back-issues fragment.
     */
    protected MagazineIssueInfo selectedIssue;
    protected LinearLayout readLayout;
    protected MagazineDetail magazineDetail;
    /**
     * The full list handed to setIssues. The strip shows only a prefix of it, while the
     * back-issues fragment receives the whole list.
     */
    protected List<MagazineIssueInfo> issues = new ArrayList();
    private TextView descriptionView;
    private TwoWayView backIssuesList;
    private View rootView;
    private DetailCoverItemView coverItem;
    private ObservableScrollView detailScroll;
    private ScrollView descriptionScroll;
    private RatingBar ratingBar;
    /**
     * The int value of getContentType, cached by setDetailArgs. Every branch in this class
     * compares it against ContentType int values rather than the enum.
     */
    private int contentType;
    private ArrayAdapter<MagazineIssueInfo> backIssueAdapter;
    private Button openButton;
    private Button facebookButton;
    private Button twitterButton;
    private Button mailButton;
    private LinearLayout descriptionLayout;
    /**
     * Mirrors whether the user's entries contain the upper-cased magazine code. resetToggles and
     * updatePreviewVisibility read it to restore the subscribe toggle and to decide preview
     * visibility.
     */
    private boolean subscribed;
    /**
     * Set by updateLibraryToggle from LibraryCache for the selected issue. resetToggles uses it to
     * put the add toggle back after a refused or failed action.
     */
    private boolean inLibrary;
    private LoadingDialog progressDialog;
    private TextView seeAllText;
    private int containerId;
    private ImageView seeAllImage;
    private TextView titleView;
    private String sourceCode;
    private String issueCode;
    private LinearLayout backIssuesLayout;
    private TextView headDescriptionText;
    /**
     * Makes loadData do its work once per instance. Because the fragment retains its instance, a
     * rotation does not trigger a second catalog request.
     */
    private boolean initialized;
    private BackIssuesFragment backIssueFragment;
    private LoadingDialog loadingDialog;
    private TextView issueText;
    private TextView categoryText;
    private TextView typeText;
    private TextView priceText;
    private TextView publisherText;
    private TextView isbnText;
    private TextView countryText;
    private TextView languageText;
    private TextView pageCountText;
    private AutoResizeTextView magazineNameText;
    private ExpandableTextView descriptionExpand;
    /**
     * Built once from the app's shared image options and used both for the header cover and for
     * every back-issue cell.
     */
    private DisplayImageOptions imageOptions = AppConfig.getInstance().getImageOptions().build();

    /**
     * The leading space is part of the value. bindDetail looks for exactly this text inside the
     * upper-cased price to decide whether to draw the price without strikethrough.
     */
    final String notAvailable = " N/A";
    /**
     * Issues with an add or remove request in flight. While the selected issue is in this list,
     * the add toggle stays disabled and onAddClicked sends no second request.
     */
    private List<MagazineIssueInfo> pendingIssues = new ArrayList<>();
    /**
     * Issues added successfully while this fragment lives. updateLibraryToggle removes each of
     * them from pendingIssues, so a finished add no longer keeps the toggle disabled.
     */
    private List<MagazineIssueInfo> libraryIssues = new ArrayList<>();
    /**
     * Set on every add-toggle tap and cleared by consumeAddRequested, which reports it once.
     */
    private boolean addRequested = false;
    private final String fragmentTag = "DetailFragmentTag";
    /**
     * Set when an issue is picked in the back-issues fragment. onViewCreated checks it when this
     * fragment's view is recreated and then applies the pick.
     */
    private boolean pendingRefresh = false;
    /**
     * Elapsed-realtime stamp of the last accepted read tap, used for the two-second debounce in
     * onReadNowClicked.
     */
    private long lastClickTime = 0;
    private Handler handler = new Handler();
    /**
     * The issue shown in the header, which updateBackIssueSelection takes out of the strip. It
     * starts as an empty issue, so the code comparisons in updateCurrentIssue have an object to
     * read before any match is found.
     */
    protected MagazineIssueInfo currentIssue = new MagazineIssueInfo();
    /**
     * Added in onStart and removed in onStop. A successful load is forwarded to the subclass's
     * onLibraryLoaded. deliver goes to onLibraryCleared, which does nothing, and failures are
     * ignored.
     */
    private LibraryCache.LibraryCacheListener<LibraryCore> libraryListener = new LibraryCache.LibraryCacheListener<LibraryCore>() {
        public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException spiceException) {
        }

        public void onRequestSuccess(LibraryCore result) {
            onLibraryLoaded(result);
        }

        public void onLibraryLoaded(LibraryCore result) {
            MagazineDetailFragment.this.onLibraryLoaded(result);
        }

        @Override
        public void deliver(LibraryCore object) {
            onLibraryCleared(object);
        }

        public void onLibraryCleared(LibraryCore result) {

        }
    };

    /**
     * Subclass hook, called once selectedIssue is known and its metadata is bound after a detail
     * load.
     */
    abstract protected void onMagazineDetailReady(MagazineDetail detail);

    /**
     * Decides which catalog and library calls, labels and analytics events apply. It is read in
     * setDetailArgs and again by the adapter and the back-issues fragment.
     */
    protected abstract ContentType getContentType();

    /**
     * Called from the library cache listener whenever the library finishes loading while this
     * fragment is started.
     */
    protected abstract void onLibraryLoaded(LibraryCore libraryCore);

    /**
     * Text placed in the head description view by setupListeners.
     */
    protected abstract String getScreenTitle();

    /**
     * Layout inflated by onCreateView, rebindViews and refreshView. Subclasses may override it,
     * but findViews expects every id it looks up to be present.
     */
    protected int getLayoutId() {
        return R.layout.me_detail_new;
    }


    @Override
    public void update(Observable observable, Object data) {

    }

    /**
     * Re-asserts instance retention after any activity result comes back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setRetainInstance(true);
    }

    /**
     * One-shot read. After an add tap the first call returns true and clears the flag, and any
     * later call returns false until the next tap.
     */
    public boolean consumeAddRequested() {
        if (addRequested) {
            addRequested = false;
            return true;
        }
        return addRequested;
    }


    /**
     * Must run before loadData. sourceCode keys the first detail request, contentType is fixed
     * here from getContentType, and an empty issueCode lets loadMagazineDetail choose the issue
     * itself.
     */
    protected void setDetailArgs(int containerId, String sourceCode, String issueCode) {
        this.containerId = containerId;
        this.sourceCode = sourceCode;
        this.issueCode = issueCode;
        contentType = getContentType().getIntValue();
    }

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }


    /**
     * Retaining the instance keeps fields such as magazineDetail, selectedIssue and issues across
     * configuration changes. onConfigurationChanged and refreshViews rely on that state to rebind.
     */
    public MagazineDetailFragment() {
        super();
        this.setRetainInstance(true);
    }

    /**
     * Retention is set again here, and MainMenu.menuFlag is set true each time a detail fragment
     * is created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
        MainMenu.menuFlag = true;
        AppLog.Logger.log("detail", "detail page");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every subclass reports the same screen name, "Detail", on each resume.
        getScreenAnalytics().setScreenName("Detail");
    }

    /**
     * Requests the detail by sourceCode and the cached contentType. On failure it logs the message
     * and toasts when still attached. On success it decides the issue code and hands the detail to
     * bindMagazineDetail.
     */
    private void loadMagazineDetail() {
        getTracker().requestMagazineDetail2(sourceCode, contentType, new ResponseCallback<MagazineDetailCore>() {
            @Override
            public void onFailure(ServiceError errorResponse) {
                AppLog.Logger.log("requestError", errorResponse.getMessage());
                if (isAdded() && getActivity() != null) {

                    Toast.makeText(getActivity(), "not found magazine", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(MagazineDetailCore result) {
                MagazineDetail detail = result.getData();
                // A code passed through setDetailArgs wins. Otherwise magazines and newspapers
                // open their latest issue code, and books and audio use the detail's own code,
                // since each of those titles is its own single issue.
                if (!TextUtils.isEmpty(issueCode)) {
                    detail.setIssueCode(issueCode);
                } else {
                    if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue()) {
                        issueCode = detail.getLatestIssueCode();
                    } else {
                        issueCode = detail.getCode();
                    }
                    // issueCode is stored on the fragment as well, so later requests in this
                    // instance reuse the chosen code.
                    detail.setIssueCode(issueCode);
                }

                // When the detail has no cover URL, the cover image URL fills in, so the header
                // cover in bindMagazineDetail has something to load.
                if (TextUtils.isEmpty(detail.getCoverUrl())) {
                    detail.setCoverUrl(detail.getCoverImageUrl());
                }
                bindMagazineDetail(detail);
            }
        });
    }

    /**
     * Checks the library for the selected issue's code, or for the magazine code when the issue
     * has none. It returns at once before an issue is chosen or once the fragment is detached.
     */
    protected void updateLibraryToggle() {
        if (selectedIssue == null || getActivity() == null)
            return;
        String issueCode = selectedIssue.getCode();

        if ((issueCode == null || issueCode.isEmpty()) && magazine != null)
            issueCode = magazine.getCode();
        inLibrary = LibraryCache.getInstance().hasIssue(issueCode);
        // The toggle work is posted to this thread's looper, so it runs after the current call
        // finishes. It reads inLibrary, pendingIssues and libraryIssues as they stand at that
        // later point.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (inLibrary) {
                    addToggle.setChecked(true);
                } else {
                    addToggle.setChecked(false);
                }
                // Completed adds leave pendingIssues here. Without this step, an issue added
                // earlier would keep the toggle disabled when it is selected again.
                for (MagazineIssueInfo issue : libraryIssues) {
                    pendingIssues.remove(issue);
                }

                // The add toggle stays disabled while a request for the selected issue is still
                // pending.
                if (pendingIssues.contains(selectedIssue))
                    addToggle.setEnabled(false);
                else
                    addToggle.setEnabled(true);
                updatePreviewVisibility();
            }
        });

    }

    /**
     * Preview is offered only for magazines and newspapers. Even then it hides when the issue is
     * already in the library and the magazine is not subscribed.
     */
    private void updatePreviewVisibility() {
        if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue()) {
            previewLayout.setVisibility(View.VISIBLE);
            if (inLibrary && !subscribed) {
                previewLayout.setVisibility(View.GONE);
            }
        } else {
            previewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LibraryCache.getInstance().addListener(libraryListener);
    }

    /**
     * Needs magazine to be set by loadData and the views to be found. setupBackIssues appends to
     * backIssueItems without clearing it first. The subscribe toggle becomes usable here, after
     * being disabled in setupListeners.
     */
    protected void setIssues(List<MagazineIssueInfo> issues) {
        if (getActivity() == null)
            return;
        this.issues = issues;
        setupBackIssues(this.issues);
        // Subscription is tested against the upper-cased magazine code among the user's entries.
        // subscribe and unsubscribe update those same entries.
        subscribed = UserManager.getInstance().getSession().getUser().hasEntry(magazine.getCode().toUpperCase());
        subscribeToggle.setChecked(subscribed);
        subscribeToggle.setEnabled(true);
        updateBackIssueSelection();
    }

    /**
     * Tablets prefix the localized Type label, and phones only ": ". For an issue with PDF and
     * Epub the phone text is ": " plus the PDF label, then " ," plus the Epub label.
     */
    private void updateTypeText(MagazineIssueInfo info) {
        if (HomeActivity.isTabletLayout())
            typeText.setText(getResources().getString(R.string.type) + " : " + formatLabel(info, FileFormat.PDF)

                    + formatLabel(info, FileFormat.Epub)

                    + formatLabel(info, FileFormat.IXVAVEL));
        else
            typeText.setText(": " + formatLabel(info, FileFormat.PDF)

                            + formatLabel(info, FileFormat.Epub)

                            + formatLabel(info, FileFormat.IXVAVEL)
            );
    }

    /**
     * Returns the format's label when the issue supports that format, otherwise "". Only the PDF
     * label has no separator, so a list without PDF starts with " ,".
     */
    private String formatLabel(MagazineIssueInfo info, FileFormat format) {
        String result = "";
        if (format.equals(FileFormat.PDF) && info.isSupportsPdf())
            result = FileFormat.PDF.toString();
        else if (format.equals(FileFormat.Epub) && info.isSupportsEpub())
            result = " ," + FileFormat.Epub.toString();
        else if (format.equals(FileFormat.IXVAVEL) && info.isSupportsIxvavel())
            result = " ," + FileFormat.IXVAVEL.toString();

        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the listener added in onStart, so the cache stops calling onLibraryLoaded on
        // a stopped fragment.
        LibraryCache.getInstance().removeListener((com.octo.android.robospice.request.listener.RequestListener) libraryListener);
    }


    @Override
    protected void loadData() {
        // The no-connection dialog is informational only. The method carries on and still sends
        // the detail request.
        if (!StorageUtils.isNetworkAvailable(getActivity())) {
            NetworkErrorHelper.showNoConnectionDialog(getActivity());
        }
        // Runs once per retained instance. magazine must be non-null here, because its link is
        // read for the crash-report screen tag right after it is fetched.
        if (!initialized) {
            magazine = CatalogHolder.getInstance().getMagazine();

            progressDialog = new LoadingDialog(getActivity());

            Crashlytics.setString("Current_Screen", "Detail " + sourceCode + " " + magazine.getLink());
            loadMagazineDetail();
            onLoaded();
            initialized = true;
        }
    }

    /**
     * Hook run after the first detail request is sent and before each issue-detail request.
     */
    protected void onLoaded() {

    }

    /**
     * Ignores a tap that comes within 2000 ms of the last accepted one. For example, taps at 10000
     * ms and 11500 ms open once, and a third at 12100 ms opens again. The stamp is taken before
     * the sign-in and permission checks, so a refused tap also starts the window.
     */
    private void onReadNowClicked() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 2000)
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        // Guests are sent to sign in when a drawer listener exists, or shown a toast otherwise,
        // and then this page is closed.
        if (!UserManager.getInstance().getSession().isRegistered()) {
            MenuActionHandler drawerListener = DrawerManager.getInstance().getDrawerListener();
            if (drawerListener != null) {
                drawerListener.onSignInRequired();
            } else {
                Toast.makeText(getActivity(), "Please login before read now or listen now", Toast.LENGTH_SHORT).show();
            }
            getActivity().onBackPressed();
            return;
        }
        // Both checks may show UI and return false, and then the tap does nothing further.
        // checkCanAccess needs selectedIssue to be set.
        if (!checkReadPermission()) {
            return;
        }
        if (!checkCanAccess())
            return;

        StorageManager.getInstance().setActivity(getActivity());
        if (contentType != ContentType.AUDIO.getIntValue())
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "read-now", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());
        else if (contentType == ContentType.AUDIO.getIntValue())
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "listen-now", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());

        // A one-element array, so the slot can be filled after construction while the reference
        // stays final for use in inner classes. The lookup is the issue already in the library
        // cache for this code and type.
        final LibraryIssueInfo[] readNowItems = new LibraryIssueInfo[]{LibraryCache.getInstance().findIssue(selectedIssue.getCode(), contentType)};
        // When the issue is not in the library, a library record is built from the selected
        // issue's fields, so the reader and player get the same shape of data as for owned items.
        if (readNowItems[0] == null) {
            final MagazineIssueInfo issue = selectedIssue;
            readNowItems[0] = new LibraryIssueInfo();
            readNowItems[0].setTitle(issue.getTitle());
            readNowItems[0].setCode(issue.getCode());
            readNowItems[0].setCoverImageURL(issue.getCoverImageUrl());
            readNowItems[0].setMagazineCode(issue.getMagazineCode());
            readNowItems[0].setAuthor(issue.getAuthor());
            readNowItems[0].setMagazineName(issue.getMagazineName());
            readNowItems[0].setPermissionLevel(issue.getPermissionLevel());
            readNowItems[0].setSmallTitle(issue.getIssueName());
            readNowItems[0].setKind(contentType);
            readNowItems[0].setSupportEpub(issue.isSupportsEpub());
            readNowItems[0].setSupportPdf(issue.isSupportsPdf());
            readNowItems[0].setSupportIxvavel(issue.isSupportsIxvavel());
            readNowItems[0].setIsDisney(issue.isDisney());

            // Audio needs a numeric id. The code is tried first and then the audio id, and
            // anything unparsable counts as 0. For example, code "123" gives 123, and code "abc"
            // with audio id "45" gives 45. The record's code is then replaced by that number as
            // text.
            if (contentType == ContentType.AUDIO.getIntValue()) {
                int id;
                try {
                    id = Integer.parseInt(issue.getCode());
                } catch (Exception e) {
                    id = 0;
                }
                if (id == 0) {
                    try {
                        id = Integer.parseInt(issue.getAudioId());
                    } catch (Exception e) {
                        id = 0;
                    }
                }
                readNowItems[0].setAudioId(id);
                readNowItems[0].setCode("" + id);
            }

            // Non-audio items ask the user for a format first. The issue opens only from the
            // chosen format's callback, using the record marked as viewed from the detail page.
            if (contentType != ContentType.AUDIO.getIntValue()) {
                readNowItems[0].setIsViewFromDetailPage(true);
                LibraryIssueInfo finalInfo = readNowItems[0];
                LibraryUtils.getInstance2().selectFormat(getActivity(), readNowItems[0], new LibraryUtils.FormatSelectListener() {
                    @Override
                    public void onFormatSelected(FileFormat format) {
                        LibraryUtils.getInstance2().openIssue(getActivity(), finalInfo, getTracker().getSpiceManager(),
                                false, null, true, format);
                    }
                }, null, IssueListAdapter.MODE_HIGHLIGHT);
            }


            // The new record is saved to the local database but flagged not to show in the library
            // list.
            readNowItems[0].setIsShowInLibrary(false);
            MeOrmDatabaseManager.getInstance(getActivity()).updateMagLib(readNowItems[0]);
        } else {
            // An owned issue opens directly in the format it last used, with no format prompt.
            readNowItems[0].setIsViewFromDetailPage(true);
            LibraryUtils.getInstance2().openIssue(getActivity(), readNowItems[0], getTracker().getSpiceManager(), false, null, true, readNowItems[0].getActiveFormat());
        }

        // Audio plays through the session user. The loading dialog stays up until playAudio runs
        // the callback that dismisses it.
        if (contentType == ContentType.AUDIO.getIntValue()) {
            showLoadingDialog();
            SessionHolder.getInstance().getUser().playAudio(readNowItems[0].toMagazineInfo(), new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                }
            });
        }
    }

    /**
     * Asks for storage permission when it is missing and returns false, so the user has to tap
     * again after granting. Audio then passes straight away, and other types also need the app
     * config's storage check to pass.
     */
    protected boolean checkReadPermission() {
        RuntimePermissionHelper runtimePermissionHelper =
                new RuntimePermissionHelper(getContext(),
                        getString(R.string.runtime_permission_storage),
                        RuntimePermissionHelper.STORAGE_PERMISSIONS);
        if (!runtimePermissionHelper.hasPermissions()) {
            runtimePermissionHelper.request();
            return false;
        }
        if (contentType == ContentType.AUDIO.getIntValue())
            return true;
        if (AppConfig.getInstance().hasStoragePermission(getActivity(), -1))
            return true;
        return false;
    }

    /**
     * The dialog is created lazily once and reused for later plays. Its dismiss listener does
     * nothing.
     */
    private void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                }
            });
        }
        loadingDialog.show(true, getString(R.string.loading___));
    }

    /**
     * Skipped when the fragment is detached or not visible, so the dialog is never dismissed
     * through a fragment that has left the screen.
     */
    private void dismissLoadingDialog() {
        if (isDetached() || !isVisible())
            return;
        if (loadingDialog != null && loadingDialog.isShowing())
            loadingDialog.dismiss();
    }

    /**
     * Must run after findViews, because it touches the views found there. Phones wire the read
     * bar, the scroll listener and the nested-scroll touch handling, and tablets wire the open
     * button instead.
     */
    protected void setupListeners() {
        seeAllText.setVisibility(View.GONE);
        seeAllText.setText(R.string.SEE_ALL);
        coverItem.setImageOptions(imageOptions);
        if (!HomeActivity.isTabletLayout()) {
            readLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReadNowClicked();
                }
            });
            detailScroll.setScrollListener(this);
            // The outer scroll view lets its parent intercept touches again, and the description
            // scroll view claims its own touches. This lets the description scroll inside the page
            // scroll.
            detailScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.v("scroll", "PARENT TOUCH");
                    v.findViewById(R.id.scroll_layout_description).getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            });
            descriptionScroll.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.v("scroll", "CHILD TOUCH");
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        } else {
            openButton.setText(getReadLabel());
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onReadNowClicked();
                }
            });
        }
        setupSeeAll();
        backIssuesList.setFocusable(false);
        // position indexes backIssueItems, which the adapter shows. The tapped issue becomes
        // selectedIssue, its detail is requested, and bindIssue swaps it into the header.
        backIssuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (backIssueItems.size() > 0) {
                    selectedIssue = backIssueItems.get(position);
                    loadIssueDetail(selectedIssue);
                }
                if (magazineDetail != null) {
                    if (selectedIssue != null) {
                        trackIssueView(selectedIssue);
                    }
                }
                bindIssue(selectedIssue);
            }
        });
        // Stays hidden until updatePreviewVisibility shows it for a selected magazine or newspaper
        // issue.
        previewLayout.setVisibility(View.GONE);
        previewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Nothing happens until an issue is selected. The catch keeps a failing
                    // analytics call or dialog show from crashing the tap.
                    if (selectedIssue != null) {

                        ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "preview", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());

                        if (magazineDetail != null) {
                            getScreenAnalytics().trackEvent("Issue Previewed",
                                    EventAttributes.forIssue(selectedIssue, UserManager.getInstance().getUserPath())
                                            .withPreviewedIssue(selectedIssue.getIssueCode())
                            );
                        }
                        PreviewDialogFragment dialog = new PreviewDialogFragment(true);
                        dialog.setIssueInfo(selectedIssue);
                        dialog.show(getFragmentManager(), "PreviewDialog");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFacebookShare();
            }
        });
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTwitterShare();
            }
        });
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEmailShare();
            }
        });
        // Both toggles share one listener, which tells them apart by view id.
        subscribeToggle.setOnClickListener(toggleClickListener);
        addToggle.setOnClickListener(toggleClickListener);
        // Disabled until setIssues learns the subscription state, so the toggle cannot be flipped
        // on an unknown state.
        subscribeToggle.setEnabled(false);
        if (!showSubscribeButton())
            subscribeToggle.setVisibility(View.GONE);
        headDescriptionText.setText(getScreenTitle());
    }

    protected boolean showSubscribeButton() {
        return true;
    }

    protected String getReadLabel() {
        return getResources().getString(R.string.READ);
    }


    /**
     * On tablets txtDescription is an ExpandableTextView and readLayout is never looked up. On
     * phones it is a plain TextView next to the read bar. So readLayout and descriptionView are
     * null on tablets, and descriptionExpand is null on phones.
     */
    protected void findViews(View rootView) {
        descriptionScroll = (ScrollView) rootView.findViewById(R.id.scroll_layout_description);
        detailScroll = (ObservableScrollView) rootView.findViewById(R.id.scroll_detail);
        seeAllImage = (ImageView) rootView.findViewById(R.id.img_seeall);
        backIssuesLayout = (LinearLayout) rootView.findViewById(R.id.layout_backissues);
        seeAllText = (TextView) rootView.findViewById(R.id.txt_seeall);
        // The see-all text gets the brand colour and bold face here, since these are set in code
        // for every layout.
        seeAllText.setTextColor(getResources().getColor(R.color.bg_melnevex_me));
        seeAllText.setTypeface(null, Typeface.BOLD);
        descriptionLayout = (LinearLayout) rootView.findViewById(R.id.layout_description);
        coverItem = (DetailCoverItemView) rootView.findViewById(R.id.detail_cover_item);
        magazineNameText = (AutoResizeTextView) rootView.findViewById(R.id.txtHeadMagName);
        typeText = (TextView) rootView.findViewById(R.id.txt_type);
        priceText = (TextView) rootView.findViewById(R.id.txt_cover_price);
        issueText = (TextView) rootView.findViewById(R.id.txtIssue);
        categoryText = (TextView) rootView.findViewById(R.id.txtCategory);
        publisherText = (TextView) rootView.findViewById(R.id.txtPublisher);
        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);
        isbnText = (TextView) rootView.findViewById(R.id.txt_isbn_detail);
        pageCountText = (TextView) rootView.findViewById(R.id.txt_digital_pagecount_detail);
        fileSizeText = (TextView) rootView.findViewById(R.id.txt_file_size_detail);
        availableDateText = (TextView) rootView.findViewById(R.id.txt_avalible_date_detail);
        countryText = (TextView) rootView.findViewById(R.id.txt_county_detail);
        languageText = (TextView) rootView.findViewById(R.id.txt_language_detail);
        backIssuesList = (TwoWayView) rootView.findViewById(R.id.list_backissues);
        previewLayout = (LinearLayout) rootView.findViewById(R.id.layout_preview);
        openButton = (Button) rootView.findViewById(R.id.btn_open);
        facebookButton = (Button) rootView.findViewById(R.id.btnFacebook);
        twitterButton = (Button) rootView.findViewById(R.id.btnTwitter);
        mailButton = (Button) rootView.findViewById(R.id.btnMail);

        subscribeToggle = (ToggleButton) rootView.findViewById(R.id.toggle_subscribe);
        addToggle = (ToggleButton) rootView.findViewById(R.id.toggle_add);
        headDescriptionText = (TextView) rootView.findViewById(R.id.txtHeadDescription);
        if (HomeActivity.isTabletLayout()) {
            descriptionExpand = (ExpandableTextView) rootView.findViewById(R.id.txtDescription);
        } else {
            readLayout = (LinearLayout) rootView.findViewById(R.id.layout_read);
            descriptionView = (TextView) rootView.findViewById(R.id.txtDescription);
        }
    }

    /**
     * Chooses the event name by type: issue for magazines, book for books and Disney books, audio
     * for audio. Newspapers and other types send nothing.
     */
    protected void trackIssueView(MagazineIssueInfo issue) {
        if (contentType == ContentType.MAGAZINE.getIntValue()) {
            getScreenAnalytics().trackEvent("Issue Detail Viewed",
                    EventAttributes
                            .forIssue(issue, UserManager.getInstance().getUserPath())
                            .withIssueCode(issue.getIssueCode()));
        } else if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.DISNEYBOOK.getIntValue()) {
            getScreenAnalytics().trackEvent("Book Detail Viewed", EventAttributes.forIssue(issue, UserManager.getInstance().getUserPath()).withIssueCode(issue.getIssueCode()));
        } else if (contentType == ContentType.AUDIO.getIntValue()) {
            getScreenAnalytics().trackEvent("Audio Detail Viewed", EventAttributes.forIssue(issue, UserManager.getInstance().getUserPath()).withIssueCode(issue.getIssueCode()));
        }
    }

    /**
     * Each share method does nothing until an issue is selected, logs the channel, and builds a
     * ShareHelper for the cached content type.
     */
    public void onTwitterShare() {
        if (selectedIssue != null) {
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "share", "Twitter");
            ShareHelper helper = new ShareHelper(getActivity(), contentType);
            helper.shareMagazineToTwitter(selectedIssue.getCode(), magazine);
        }
    }

    public void onEmailShare() {
        if (selectedIssue != null) {
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "share", "Email");
            ShareHelper helper = new ShareHelper(getActivity(), contentType);
            helper.shareByEmail(selectedIssue.getCode());
        }
    }

    public void onFacebookShare() {
        if (selectedIssue != null) {
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "share", "Facebook");
            ShareHelper helper = new ShareHelper(getActivity(), contentType);
            // Success and cancel are ignored. An error shows a toast with the exception message,
            // or with an empty message when it is null.
            FacebookCallback<Sharer.Result> fbResultHandler = new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result loginResult) {
                    onFacebookResult(loginResult);
                }

                public void onFacebookResult(Sharer.Result result) {

                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException exception) {
                    String message = exception.getMessage();
                    String msg = message == null ? "" : message;
                    Toast.makeText(getActivity(), "Error " + msg, Toast.LENGTH_SHORT).show();
                }
            };

            // Books are shared as name plus author, and every other type as name plus issue name.
            // Both use the cover image and the share URL built from the issue code.
            if (contentType == ContentType.BOOK.getIntValue()) {
                helper.shareToFacebook(selectedIssue.getMagazineName() + " - " + selectedIssue.getAuthor(), null, selectedIssue.getCoverImageUrl(), Uri.parse(helper.getShareUrl(selectedIssue.getCode())), fbResultHandler);
            } else {
                helper.shareToFacebook(selectedIssue.getMagazineName() + " - " + selectedIssue.getIssueName(), null, selectedIssue.getCoverImageUrl(), Uri.parse(helper.getShareUrl(selectedIssue.getCode())), fbResultHandler);
            }
        }
    }

    /**
     * Sends a DELETE for the issue code. On success the issue leaves pendingIssues, and on failure
     * the toggles are restored from inLibrary and subscribed.
     */
    private void removeFromLibrary(final MagazineIssueInfo issue) {
        getTracker().manageLibraryItem(org.springframework.http.HttpMethod.DELETE, issue.getCode(), contentType, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "remove-from-library", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());

                pendingIssues.remove(issue);
                // The toggle and the cache refetch apply only when the removed issue is still the
                // selected one, because the user may have moved on while the request ran.
                if (issue.equals(selectedIssue)) {
                    addToggle.setEnabled(true);
                    addToggle.setChecked(false);
                    refreshLibraryCache();
                }
                // Clears every local trace of an owned copy: the cache entry, the database row and
                // the stored files.
                final LibraryIssueInfo toRemove = LibraryCache.getInstance().findIssue(issue.getCode(), contentType);
                if (toRemove != null) {
                    LibraryCache.getInstance().removeIssue(toRemove);
                    MeOrmDatabaseManager.getInstance(getActivity()).deleteMagazineIssue(toRemove);
                    LibraryCache.getInstance().setEnabled(true);
                    StorageManager.deleteItem(new ArrayList<ContentItem>(toRemove.toUsageStorageItem(getActivity())), true);
                }
            }

            @Override
            public void onFailure(ServiceError errorResponse) {
                pendingIssues.remove(issue);
                resetToggles();
            }
        });
    }

    /**
     * Picks the event name by type, as in trackIssueView, with the added issue code attached.
     */
    private void trackIssueAdded(MagazineIssueInfo issue, final String pubName) {
        if (contentType == ContentType.MAGAZINE.getIntValue()) {
            getScreenAnalytics().trackEvent("Issue Added",
                    EventAttributes.forIssue(issue, UserManager.getInstance().getUserPath())
                            .withIssueAdded(issue.getIssueCode()));
        } else if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.DISNEYBOOK.getIntValue()) {
            getScreenAnalytics().trackEvent("Book Added", EventAttributes.forIssue(issue, UserManager.getInstance().getUserPath()).withIssueAdded(issue.getIssueCode()));
        } else if (contentType == ContentType.AUDIO.getIntValue()) {
            getScreenAnalytics().trackEvent("Audio Added", EventAttributes.forIssue(issue, UserManager.getInstance().getUserPath()).withIssueAdded(issue.getIssueCode()));
        }
    }

    /**
     * Re-enables the cache and refetches only the library section that matches this content type.
     */
    private void refreshLibraryCache() {
        LibraryCache.getInstance().setEnabled(true);
        if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue()) {
            LibraryCache.getInstance().fetchMagazines(getTracker());
        } else if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.DISNEYBOOK.getIntValue()) {
            LibraryCache.getInstance().fetchBooks(getTracker());
        } else if (contentType == ContentType.AUDIO.getIntValue()) {
            LibraryCache.getInstance().fetchAudioBooks(getTracker());
        }
    }

    /**
     * Sends a PUT for the selected issue's code. The issue is recorded in libraryIssues even when
     * the server answers false, so updateLibraryToggle drops it from pendingIssues either way.
     */
    private void addToLibrary(final MagazineIssueInfo issue) {
        if (!checkCanAccess())
            return;
        getTracker().manageLibraryItem(org.springframework.http.HttpMethod.PUT, selectedIssue.getCode(), contentType, new ResponseCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "add-to-library", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());

                libraryIssues.add(issue);
                // The toggle is confirmed and the cache refetched only on a true result. On false,
                // the toggle stays disabled until updateLibraryToggle or resetToggles runs.
                if (result) {
                    addToggle.setChecked(true);
                    addToggle.setEnabled(true);
                    refreshLibraryCache();
                }
                if (issue != null) {
                    if (magazineDetail != null)

                        trackIssueAdded(issue, magazineDetail.getPublisherName());
                }
            }

            @Override
            public void onFailure(ServiceError errorResponse) {
                // A 401 tells the drawer the session is unauthorized and shows the sign-in dialog.
                // Other failures put the add toggle back to unchecked and toast the server
                // message.
                if (errorResponse.getCode() == 401) {
                    MenuActionHandler menuActionHandler = DrawerManager.getInstance().getDrawerListener();
                    menuActionHandler.onUnauthorized();
                    showAuthorizeDialog();
                } else {
                    resetAddToggle();
                    if (getActivity() != null)
                        Toast.makeText(getActivity(), "" + errorResponse.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Guests get the package dialog instead of an action. For members, addRequested is set before
     * the add handler runs, so consumeAddRequested can report the tap.
     */
    private View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!UserManager.getInstance().getSession().isRegistered()) {
                showPackageExpired();
            } else if (v.getId() == subscribeToggle.getId()) {
                onSubscribeClicked();
            } else if (v.getId() == addToggle.getId()) {
                addRequested = true;
                onAddClicked();
            }
        }
    };

    /**
     * The toggle has already flipped when this runs, so isChecked is the state the user asked for.
     * The toggle is disabled until the request ends. When checkCanAccess refuses, re-enabling
     * comes from resetToggles, for example through the Later button of the package dialog.
     */
    private void onSubscribeClicked() {
        if (!UserManager.getInstance().getSession().isRegistered()) {
            getActivity().onBackPressed();
            MenuActionHandler drawerListener = DrawerManager.getInstance().getDrawerListener();
            drawerListener.onSignInRequired();
            subscribeToggle.setChecked(false);
            return;
        }
        subscribeToggle.setEnabled(false);
        if (!checkCanAccess())
            return;
        if (subscribeToggle.isChecked())
            subscribe();
        else
            unsubscribe();
    }

    private void resetSubscribeToggle() {
        subscribeToggle.setChecked(false);
        subscribeToggle.setEnabled(true);
    }

    private void resetAddToggle() {
        addToggle.setChecked(false);
        addToggle.setEnabled(true);
    }

    private void subscribe() {
        // The toggle is re-enabled only after the follow-up subscription list request ends. A
        // refused or failed subscribe unchecks it and shows a toast.
        getTracker().requestMagazineSubscription(magazine.getCode(), true, new ResponseCallback<MagazineSubscriptionCore>() {
            @Override
            public void onSuccess(MagazineSubscriptionCore result) {
                if (result.isSuccess()) {
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "subscribe", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());

                    getScreenAnalytics().trackEvent("Issue Subscribed",
                            EventAttributes
                                    .forMagazine(magazine, UserManager.getInstance().getUserPath()).asSubscribed());
                    // The toggle is re-enabled and marked once the subscription list request
                    // returns; on success the list is stored in the session.
                    getTracker().requestLibraryOwner(new ResponseCallback<MagazineSubscriptionListCore>() {
                        @Override
                        public void onFailure(ServiceError errorResponse) {
                            // A failed list refresh still marks the magazine subscribed, because
                            // the subscribe request itself succeeded. Only the session's entries
                            // stay stale.
                            subscribeToggle.setEnabled(true);
                            subscribeToggle.setChecked(true);
                            subscribed = true;
                        }

                        @Override
                        public void onSuccess(MagazineSubscriptionListCore subscriptionResponse) {
                            subscribeToggle.setEnabled(true);
                            subscribeToggle.setChecked(true);
                            subscribed = true;
                            SubscriptionList subData = subscriptionResponse.getData();
                            // Stores the fresh subscription list in the session user, which
                            // setIssues reads for the upper-cased magazine code.
                            UserManager.getInstance().getSession().getUser().setEntries(subData.getList());
                        }
                    });
                } else {
                    resetSubscribeToggle();
                    Toast.makeText(getActivity(), "subscribe fail", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(ServiceError errorResponse) {
                resetSubscribeToggle();
                Toast.makeText(getActivity(), "connection fail subscribe", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On failure the toggle goes back to checked. On success the magazine's upper-cased code is
     * removed from the session entries so the state matches what setIssues would read.
     */
    private void unsubscribe() {
        getTracker().requestMagazineSubscription(magazine.getCode(), false, new ResponseCallback<MagazineSubscriptionCore>() {
            @Override
            public void onFailure(ServiceError errorResponse) {
                subscribeToggle.setChecked(true);
                subscribeToggle.setEnabled(true);
            }

            @Override
            public void onSuccess(MagazineSubscriptionCore result) {
                if (result.isSuccess()) {
                    ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "unsubscribe", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());
                    subscribeToggle.setEnabled(true);
                    subscribeToggle.setChecked(false);
                    getScreenAnalytics().trackEvent("Issue Unsubscribed",
                            EventAttributes
                                    .forMagazine(magazine, UserManager.getInstance().getUserPath()).asUnsubscribed());

                    subscribed = false;
                    UserManager.getInstance().getSession().getUser().removeEntry(magazine.getCode().toUpperCase());
                }
            }
        });
    }

    /**
     * Guests leave the page and are sent to sign in. Otherwise the toggle is disabled while work
     * runs. A second tap on an issue already pending only repeats the access check and sends
     * nothing.
     */
    private void onAddClicked() {
        if (!UserManager.getInstance().getSession().isRegistered()) {
            getActivity().onBackPressed();
            MenuActionHandler drawerListener = DrawerManager.getInstance().getDrawerListener();
            drawerListener.onSignInRequired();
            return;
        }
        addToggle.setEnabled(false);
        if (pendingIssues.contains(selectedIssue)) {
            if (!checkCanAccess())
                return;
        } else {
            // The issue is marked pending before the request. The toggle's new state chooses add
            // or remove, so unchecking an owned issue removes it.
            pendingIssues.add(selectedIssue);
            if (addToggle.isChecked())
                addToLibrary(selectedIssue);
            else
                removeFromLibrary(selectedIssue);
        }
    }

    /**
     * Any null along the session or subscription chain counts as level 0, so only
     * level-0 issues pass checkCanAccess.
     */
    private int getPackageLevel() {
        try {
            return UserManager.getInstance().getSession().getUser().getSubscription().getPermissionLevel();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    private boolean checkCanAccess() {
        // Read before the null check on selectedIssue and without the NullPointerException guard
        // that getPackageLevel has, so the session must already hold its subscription state.
        boolean disneyAccess = UserManager.getInstance().getSession().getUser().getSubscription().isPaidDisney();

        // Without a selected issue, a reload prompt is shown and access is refused.
        if (selectedIssue == null) {
            MainMenu.showConfirmDialog(getActivity(), true, getResources().getString(R.string.Error_Infomation),
                    getResources().getString(R.string.Please_reload), getResources()
                            .getString(R.string.OK), null, null, null);
            return false;
        }

        if (!LibraryUtils.getInstance2().canAccessLibrary(getActivity()))
            return false;

        // A Disney issue passes only with paid Disney access. Without it, the toast shows and the
        // tests below also fail, because both require a non-Disney issue, so the package dialog
        // follows.
        if (selectedIssue.isDisney()) {
            if (disneyAccess)
                return true;
            Toast.makeText(getActivity(), "Cannot access disney content", Toast.LENGTH_SHORT).show();
        }
        // A non-Disney issue passes when it is free or when the user's level reaches its level.
        // For example, an issue at level 2 fails for a level-1 package and passes for level 2 or
        // 3.
        if ((selectedIssue.getPermissionLevel() == 0 && !selectedIssue.isDisney())
                || (getPackageLevel() >= selectedIssue.getPermissionLevel() && !selectedIssue.isDisney()))
            return true;

        showPackageExpired();
        return false;
    }

    /**
     * Trial closes this page and opens the drawer. Upgrade runs the drawer close callback and
     * finishes the activity. Sign-in asks for sign-in when a listener exists and finishes. Later
     * restores the toggles.
     */
    private void showPackageExpired() {
        MainMenu.showTrialDialog(getActivity(), getResources().getString(R.string.Package_is_not_available), getResources()
                        .getString(R.string.package_expired),
                new MainMenu.TrialDialogListener() {
                    @Override
                    public void onTrialClick() {
                        getActivity().onBackPressed();
                        DrawerManager.getInstance().getDrawerListener().openDrawer(3);

                    }

                    @Override
                    public void onUpgradeClick() {
                        DrawerManager.getInstance().invokeCloseCallback();
                        getActivity().finish();
                    }

                    @Override
                    public void onSignInClick() {
                        if (DrawerManager.getInstance().getDrawerListener() != null) {
                            DrawerManager.getInstance().getDrawerListener().onSignInRequired();
                        }
                        getActivity().finish();
                    }

                    @Override
                    public void onLaterClick() {
                        resetToggles();
                    }
                });
    }

    /**
     * Re-enables both toggles, clears the selected issue from pendingIssues, and sets each
     * toggle's check from inLibrary and subscribed. This undoes the optimistic flip a tap made.
     */
    private void resetToggles() {
        addToggle.setEnabled(true);
        subscribeToggle.setEnabled(true);
        pendingIssues.remove(selectedIssue);
        if (inLibrary)
            addToggle.setChecked(true);
        else
            addToggle.setChecked(false);
        if (subscribed)
            subscribeToggle.setChecked(true);
        else
            subscribeToggle.setChecked(false);
    }

    private void setupSeeAll() {
        seeAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs selectedIssue to be set, because its title becomes the shared title view's
                // text before the back-issues list opens.
                titleView.setText(selectedIssue.getTitle());
                showBackIssuesFragment();
            }
        });
    }

    /**
     * The back-issues fragment is created and configured on first use, and reused with fresh data
     * after that. Its selection callback only records the pick, and onViewCreated applies it when
     * this fragment's view returns.
     */
    private void showBackIssuesFragment() {
        ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail-backissues", "see-all", selectedIssue.getMagazineName() + " | " + selectedIssue.getIssueName());
        if (backIssueFragment == null) {
            backIssueFragment = BackIssuesFragment.newInstance();
            backIssueFragment.configure(titleView, magazine, issues, new BackIssueSelectListener() {
                @Override
                public void onIssueSelected(MagazineIssueInfo issue, int issuePosition) {
                    pendingRefresh = true;
                    selectedIssue = issue;
                }
            }, getContentType());
        } else {
            backIssueFragment.updateIssues(magazine, issues);
        }
        // Replaces this fragment in containerId and adds the change to the back stack, so Back
        // returns here and recreates this view. It is skipped when the list is already showing,
        // for example after a rotation.
        if (!backIssueFragment.isVisible()) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(containerId, backIssueFragment, "backissue_display");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.addToBackStack(fragmentTag);
            ft.commit();
        }
    }

    /**
     * Runs the same steps as a strip tap for the issue picked in the back-issues fragment: track,
     * rebind the header, and reload the detail.
     */
    private void applyPendingRefresh() {
        trackIssueView(selectedIssue);
        bindIssue(selectedIssue);
        loadIssueDetail(selectedIssue);
        pendingRefresh = false;
    }

    public static void setListener(DrawerActionCallback listener) {
        sListener = listener;
    }


    /**
     * The base view returned by super is what gets returned. This fragment's own layout is
     * inflated without a parent, wired, and put into it through addContentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = inflater.inflate(getLayoutId(), null);
        findViews(this.rootView);
        setupListeners();
        addContentView(this.rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores bound data from the retained fields on every view creation, for example after
        // returning from the back-issues fragment.
        refreshViews();
        if (pendingRefresh) {
            applyPendingRefresh();
        }
    }

    /**
     * When the back-issues list is on screen, it is shown again and left in front. Otherwise the
     * layout is inflated again for the new configuration and bound from the retained state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (isDetached()) {
            return;
        }
        if (backIssueFragment != null && backIssueFragment.isVisible())
            showBackIssuesFragment();
        else {
            rebindViews();
            refreshViews();
        }
    }

    /**
     * Repeats the onCreateView steps for a new configuration, so the tablet or phone variant of
     * the views and listeners is set up again.
     */
    private void rebindViews() {
        rootView = ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutId(),
                null);
        findViews(rootView);
        setupListeners();
        addContentView(rootView);
    }

    /**
     * Rebinds from the retained detail and issue. backIssueItems is cleared first because
     * setupBackIssues appends, and without the clear the strip would hold duplicates.
     */
    private void refreshViews() {
        if (magazineDetail != null) {
            bindDetail(magazineDetail);
        }
        if (selectedIssue != null) {
            bindIssueInfo();
            bindIssueMetadata(selectedIssue);
        }
        backIssueItems.clear();
        setupBackIssues(issues);
        updateBackIssueSelection();
        resetToggles();
    }

    /**
     * The header shows the issue name for periodicals, and the author for books, audio and Disney
     * books.
     */
    private void bindIssueInfo() {
        if (selectedIssue != null) {
            coverItem.loadImage(selectedIssue.getCoverImageUrl(),
                    selectedIssue.getPermissionLevel(), selectedIssue.isDisney());
            magazineNameText.setText(selectedIssue.getMagazineName());
            String bottomText = selectedIssue.getIssueName();
            if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.AUDIO.getIntValue() || contentType == ContentType.DISNEYBOOK.getIntValue()) {
                bottomText = selectedIssue.getAuthor();
            }

            issueText.setText(bottomText);

        }
    }

    /**
     * Fills the header from a catalog summary and does nothing for a null magazine.
     */
    protected void bindMagazineInfo(MagazineInfo magazine) {
        if (magazine == null)
            return;
        coverItem.setItem(magazine);
        magazineNameText.setText(magazine.getTitle());
        issueText.setText(magazine.getSubTitle());
    }


    /**
     * Overridable text sources for bindDetail. Language falls back to " N/A" when it is null, and
     * ISBN falls back when it is null or empty.
     */
    protected String getOverview(MagazineDetail magazineDetail) {
        return magazineDetail.getOverview().trim();
    }

    protected String getCoverPriceText(MagazineDetail magazineDetail) {
        return magazineDetail.getCoverPrice();
    }

    protected String getLanguageText(MagazineDetail magazineDetail) {
        String lang = magazineDetail.getLanguage();
        return lang == null ? notAvailable : lang;
    }

    /**
     * The tablet layout writes the localized label before the value, and the phone layout starts
     * with ": " because its label sits in a separate view.
     */
    protected String getPublisherText(MagazineDetail magazineDetail) {
        return isHomeLayout() ? (getResources().getString(R.string.publisher) + " : " + magazineDetail.getPublisherName())
                : ": " + magazineDetail.getPublisherName();
    }

    protected String getRankText(MagazineDetail magazineDetail) {
        return isHomeLayout()
                ? (getResources().getString(R.string.melnevex_rank) + " : #" + magazineDetail.getMelnevexRank() + " Overall")
                : ": #" + magazineDetail.getMelnevexRank() + " Overall";
    }

    protected String getIsbnText(MagazineDetail magazineDetail) {
        return TextUtils.isEmpty(magazineDetail.getDigitalISBN()) ? notAvailable : magazineDetail.getDigitalISBN();
    }

    /**
     * Does nothing when detached, when the detail is null or when there is no activity. A null
     * price becomes "0".
     */
    protected void bindDetail(MagazineDetail magazineDetail) {
        if (isDetached() || magazineDetail == null || getActivity() == null)
            return;
        String synopsisText, priceText, languageText, publisherText;
        synopsisText = getOverview(magazineDetail);
        priceText = getCoverPriceText(magazineDetail);
        languageText = getLanguageText(magazineDetail);
        publisherText = getPublisherText(magazineDetail);
        String categoryString;
        priceText = priceText == null ? "0" : priceText;

        if (HomeActivity.isTabletLayout()) {
            descriptionExpand.setLinkColor(getResources().getColor(R.color.bg_melnevex_me));
            descriptionExpand.setMoreText("+ " + getResources().getString(R.string.SHOW_MORE));
            descriptionExpand.setText(synopsisText);
            // Both category names are joined with " , ", a single name stands alone, and none
            // gives N/A. For example, a primary category "News" with no secondary category shows
            // ": News" on a phone.
            if (magazineDetail.getPrimaryCategoryName() != null && magazineDetail.getSecodaryCategoryName() != null) {
                categoryString = getResources().getString(R.string.Category) + " : " + magazineDetail.getPrimaryCategoryName() + " , " + magazineDetail.getSecodaryCategoryName();
            } else if (magazineDetail.getPrimaryCategoryName() != null && magazineDetail.getSecodaryCategoryName() == null) {
                categoryString = getResources().getString(R.string.Category) + " : " + magazineDetail.getPrimaryCategoryName();
            } else if (magazineDetail.getPrimaryCategoryName() == null && magazineDetail.getSecodaryCategoryName() != null) {
                categoryString = getResources().getString(R.string.Category) + " : " + magazineDetail.getSecodaryCategoryName();
            } else {
                categoryString = getResources().getString(R.string.Category) + " : N/A";
            }
        } else {
            descriptionView.setText(synopsisText);

            if (magazineDetail.getPrimaryCategoryName() != null && magazineDetail.getSecodaryCategoryName() != null) {
                categoryString = ": " + magazineDetail.getPrimaryCategoryName() + " , " + magazineDetail.getSecodaryCategoryName();
            } else if (magazineDetail.getPrimaryCategoryName() != null && magazineDetail.getSecodaryCategoryName() == null) {
                categoryString = ": " + magazineDetail.getPrimaryCategoryName();
            } else if (magazineDetail.getPrimaryCategoryName() == null && magazineDetail.getSecodaryCategoryName() != null) {
                categoryString = ": " + magazineDetail.getSecodaryCategoryName();
            } else {
                categoryString = ": N/A";
            }
            priceText = ": " + priceText;
        }
        this.priceText.setText(priceText);
        this.publisherText.setText(publisherText);
        categoryText.setText(categoryString);
        // Phones prefix the price with ": ", so a price of "N/A" becomes ": N/A". That contains "
        // N/A" and is drawn plain, while any other price is drawn struck through.
        if (priceText.toUpperCase().contains(notAvailable)) {
            this.priceText.setPaintFlags(this.priceText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            this.priceText.setPaintFlags(this.priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        ratingBar.setRating(magazineDetail.getRating());

        // The description block appears 250 ms after binding rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                descriptionLayout.setVisibility(View.VISIBLE);
            }
        }, 250);
        isbnText.setText(getIsbnText(magazineDetail));
        this.languageText.setText(languageText);
        if (magazineDetail.getCountry() != null && !magazineDetail.getCountry().isEmpty()) {
            countryText.setText(magazineDetail.getCountry());
        } else {
            countryText.setText(notAvailable);
        }
    }

    /**
     * A page count of 0 returns early and leaves page count, size, date and type as they were. A
     * null size keeps the old size text, and a null date shows N/A.
     */
    protected void bindIssueMetadata(MagazineIssueInfo selectedIssue) {
        if (getActivity() == null)
            return;
        if (selectedIssue.getDigitalPageCount() == 0)
            return;
        pageCountText.setText(selectedIssue.getDigitalPageCount() + " "
                + getResources().getString(R.string.Page));
        if (selectedIssue.getDigitalSizeDisplayText() != null) {
            fileSizeText.setText(selectedIssue.getDigitalSizeDisplayText());
        }
        if (selectedIssue.getAvalibleDate() == null) {
            availableDateText.setText(notAvailable);
        } else {
            String avalibleDate = selectedIssue.getAvalibleDate();
            availableDateText.setText(formatDate(avalibleDate));
        }
        updateTypeText(selectedIssue);
    }

    protected void setTypeText(String text) {
        typeText.setText(text);
    }

    /**
     * Reads the text as a UTC timestamp without zone or fraction, then prints the same UTC instant
     * as weekday, month name, two-digit day and year, so the day does not shift with the device's
     * time zone.
     */
    private String formatDate(String date) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        inputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date inputDate = null;
        try {
            inputDate = inputFormat.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat outputFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return outputFormat.format(inputDate);
    }


    /**
     * The issues shown in the strip. currentIssue is kept out of it, and setupBackIssues appends
     * to it without clearing.
     */
    private List<MagazineIssueInfo> backIssueItems = new ArrayList<MagazineIssueInfo>();

    /**
     * Does nothing for a null or empty list. It takes up to 11 issues on tablets or 7 on phones.
     * Once updateBackIssueSelection removes the header issue, that leaves 10 or 6, the same caps
     * updateCurrentIssue trims to.
     */
    private void setupBackIssues(List<MagazineIssueInfo> issues) {
        if (issues == null || issues.isEmpty() || getActivity() == null) {
            return;
        }

        if (HomeActivity.isTabletLayout()) {
            for (int i = 0; i < issues.size() && i < 11; i++) {
                backIssueItems.add(issues.get(i));
            }
        } else {
            for (int i = 0; i < issues.size() && i < 7; i++) {
                backIssueItems.add(issues.get(i));
            }
        }

        seeAllText.setVisibility(View.VISIBLE);
        seeAllImage.setVisibility(View.VISIBLE);
        updateLibraryToggle();
        // Resource 0 works because getView builds its own cell views. The adapter reads
        // backIssueItems directly, so changes to that list show after notifyDataSetChanged.
        backIssueAdapter = new ArrayAdapter<MagazineIssueInfo>(getActivity(), 0) {
            public MagazineIssueInfo getIssueAt(int position) {
                return backIssueItems.get(position);
            }

            @Override
            public MagazineIssueInfo getItem(int position) {
                return getIssueAt(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = new BackIssueCoverItemView(getContext(), imageOptions);
                } else {
                    view = convertView;
                }
                MagazineIssueInfo regularIssue = getIssueAt(position);
                BackIssueCoverItemView itemView = (BackIssueCoverItemView) view;
                itemView.loadImage(regularIssue.getCoverImageUrl(), regularIssue.getPermissionLevel(), regularIssue.isDisney());
                // Periodical cells are labelled with the issue name, and other types with the
                // magazine name.
                itemView.setIssueText(getContentType().equals(ContentType.MAGAZINE) || getContentType().equals(ContentType.NEWSPAPER) ? regularIssue.getIssueName() : regularIssue.getMagazineName());
                return view;
            }

            @Override
            public int getCount() {
                return backIssueItems.size();
            }
        };
        backIssuesList.setAdapter(backIssueAdapter);
        // A rebuilt strip scrolls the page back to the top.
        detailScroll.smoothScrollTo(0, 0);
    }

    /**
     * Finds the strip entry that matches the selected issue and makes it currentIssue. Books
     * compare against the magazine code, and audio entries compare by audio id. When no entry
     * matches, currentIssue keeps its old value.
     */
    private void updateBackIssueSelection() {
        if (backIssueItems.size() > 0 && selectedIssue != null) {
            String issueCode = selectedIssue.getCode();
            if (contentType == ContentType.BOOK.getIntValue()) {
                issueCode = magazine.getCode();
            }
            for (MagazineIssueInfo regularIssue : backIssueItems) {
                String itemCode = regularIssue.getCode();
                if (contentType == ContentType.AUDIO.getIntValue()) {
                    itemCode = regularIssue.getAudioId();

                }
                if (itemCode.equals(issueCode)) {
                    currentIssue = regularIssue;
                }
            }
            // Taking the header issue out of the strip means it is not shown twice.
            backIssueItems.remove(currentIssue);

            String code = currentIssue.getCode();
            if (contentType == ContentType.AUDIO.getIntValue()) {
                code = currentIssue.getAudioId();
            }
            // When the matched code is empty or "0", the selected issue becomes the header issue.
            // For audio, its numeric code is copied into the audio id; a non-numeric code makes
            // parseInt throw.
            if (code != null && !code.isEmpty() && !code.equals("0")) {
            } else {
                currentIssue = selectedIssue;
                if (contentType == ContentType.AUDIO.getIntValue()) {
                    currentIssue.setAudioId(Integer.parseInt(selectedIssue.getCode()));
                }
            }

            // The strip section hides when nothing is left after the header issue is removed.
            if (backIssueItems.size() > 0) {
                backIssuesLayout.setVisibility(View.VISIBLE);
            } else {
                backIssuesLayout.setVisibility(View.GONE);
            }
            backIssueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Swaps a tapped strip issue with the header issue, comparing by audio id for audio and by
     * code otherwise. For example, with header A and strip [B, C], tapping B inserts A at the
     * front, giving [A, B, C], then removes B, giving [A, C], and B becomes the header.
     */
    private void updateCurrentIssue(MagazineIssueInfo mainIssue) {
        String issueCode = currentIssue.getCode();
        String mainIssueCode = mainIssue.getCode();

        if (contentType == ContentType.AUDIO.getIntValue()) {
            issueCode = currentIssue.getAudioId();
            mainIssueCode = mainIssue.getAudioId();
        }

        if (!mainIssueCode.equals(issueCode)) {
            // The empty starting issue, whose code is "", is never put back into the strip.
            if (!issueCode.isEmpty())
                backIssueItems.add(0, currentIssue);
            backIssueItems.remove(mainIssue);
            currentIssue = mainIssue;

            // Periodical strips are sorted newest publish date first, which the reversed compareTo
            // gives. Other types keep their insertion order.
            if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue()) {
                Collections.sort(backIssueItems, new Comparator() {
                    @Override
                    public int compare(Object lhs, Object rhs) {
                        return compareByPublishDate((MagazineIssueInfo) lhs, (MagazineIssueInfo) rhs);
                    }

                    int compareByPublishDate(MagazineIssueInfo issueInfo, MagazineIssueInfo issueInfo2) {
                        return issueInfo2.getIssuePublishDate().compareTo(issueInfo.getIssuePublishDate());
                    }
                });
            }

            // Tablet lists longer than 10 are cut to their first 10. Phone lists longer than 6 are
            // cut to their first 6. A tablet list of exactly 10 is kept whole.
            if (HomeActivity.isTabletLayout()) {
                if (backIssueItems.size() > 10) {
                    List<MagazineIssueInfo> temp = new ArrayList<MagazineIssueInfo>();
                    for (int max = 0; max < 10; max++) {
                        temp.add(backIssueItems.get(max));
                    }
                    backIssueItems.clear();
                    backIssueItems.addAll(temp);
                }
            } else {
                if (backIssueItems.size() > 6) {
                    List<MagazineIssueInfo> temp = new ArrayList<MagazineIssueInfo>();
                    for (int max = 0; max < 6; max++) {
                        temp.add(backIssueItems.get(max));
                    }
                    backIssueItems.clear();
                    backIssueItems.addAll(temp);
                }
            }

            backIssueAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Makes the first bindIssue call set the issue text before the other header fields.
     */
    boolean firstLoad = true;

    /**
     * Does nothing for a null issue or a detached fragment. It refreshes the add toggle, redraws
     * the header, swaps the issue into the header slot, scrolls to the top and logs a screen view.
     */
    protected void bindIssue(MagazineIssueInfo magazineIssue) {
        if (magazineIssue != null && getActivity() != null) {
            updateLibraryToggle();
            if (magazineIssue != null) {

                if (firstLoad) {
                    issueText.setText(magazineIssue.getIssueName());
                    firstLoad = false;
                }
                int level = 0;
                try {
                    level = UserManager.getInstance().getSession().getUser().getSubscription().getPermissionLevel();
                } catch (NullPointerException e) {
                    level = 0;
                }
                coverItem.loadImage(magazineIssue.getCoverImageUrl(), magazineIssue.getPermissionLevel(),
                        magazineIssue.isDisney());
                magazineNameText.setText(magazineIssue.getMagazineName());

                issueText.setText(magazineIssue.getIssueName());
                bindIssueMetadata(magazineIssue);
                updateCurrentIssue(magazineIssue);

                detailScroll.smoothScrollTo(0, 0);

                trackIssueVisit(magazineIssue);
            }
        }
    }

    /**
     * Periodicals are tracked as magazine name plus issue name, and other types by title alone.
     * trackAnalytics drops the hit when the name is empty.
     */
    private void trackIssueVisit(MagazineIssueInfo issue) {
        String trackName;
        if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue()) {
            trackName = issue.getMagazineName() + " | " + issue.getName();
        } else {
            trackName = issue.getTitle();
        }
        trackAnalytics(issue.getCode(), issue.getIssueCode(), trackName);

    }

    /**
     * Overridable key used for the issue-detail request. By default it is the issue code.
     */
    protected String getIssueKey(MagazineIssueInfo magazineIssue) {
        return magazineIssue.getCode();
    }

    /**
     * Runs the onLoaded hook, then requests the detail for the issue key. Failures are ignored. On
     * success the detail replaces magazineDetail, is bound and is passed to onDetailLoaded, but
     * only while the fragment is attached.
     */
    private void loadIssueDetail(final MagazineIssueInfo magazineIssue) {
        String issueKey = getIssueKey(magazineIssue);
        onLoaded();
        getTracker().requestMagazineDetail2(issueKey, contentType, new ResponseCallback<MagazineDetailCore>() {
            @Override
            public void onFailure(ServiceError errorResponse) {

            }

            @Override
            public void onSuccess(MagazineDetailCore result) {
                if (isAdded()) {
                    final MagazineDetail magazineDetail = result.getData();
                    MagazineDetailFragment.this.magazineDetail = magazineDetail;
                    bindDetail(magazineDetail);
                    onDetailLoaded(magazineDetail);
                }
            }
        });
    }

    /**
     * Hook called after each issue-detail load that was bound.
     */
    protected void onDetailLoaded(MagazineDetail magazineDetail) {

    }

    /**
     * Returns when the fragment is not added. The header takes the detail's cover and title, with
     * the latest issue name for periodicals or the author for other types. The detail is stored
     * before bindDetail.
     */
    protected void bindMagazineDetail(final MagazineDetail magazineDetail) {
        if (!isAdded())
            return;
        coverItem.loadImage(magazineDetail.getCoverUrl(), magazineDetail.getPermissionLevel(), magazineDetail.isDisney());
        magazineNameText.setText(magazineDetail.getTitle());

        String issueName = magazineDetail.getLatestIssueName();
        if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.AUDIO.getIntValue() || contentType == ContentType.DISNEYBOOK.getIntValue()) {
            issueName = magazineDetail.getAuthor();
        }
        issueText.setText(issueName);
        this.magazineDetail = magazineDetail;
        bindDetail(magazineDetail);
        if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue()) {
            // Periodicals fetch the issue by its issue code. The callback sets selectedIssue and
            // the header cover and name, binds the metadata and calls onMagazineDetailReady,
            // skipped when detached or when the activity is finishing.
            getTracker().requestMagazineIssues2(magazineDetail.getIssueCode(), contentType, new ResponseCallback<MagazineIssueCore>() {
                @Override
                public void onFailure(ServiceError errorResponse) {
                }

                @Override
                public void onSuccess(MagazineIssueCore result) {
                    if (isAdded()) {
                        if (!getActivity().isFinishing()) {
                            MagazineIssueInfo issueInfo = result.getData();
                            selectedIssue = issueInfo;
                            coverItem.loadImage(issueInfo.getCoverImageUrl(),
                                    issueInfo.getPermissionLevel(), issueInfo.isDisney());
                            issueText.setText(issueInfo.getIssueName());
                            if (contentType == ContentType.AUDIO.getIntValue()) {
                                selectedIssue.setCode(issueInfo.getAudioId());
                            }
                            bindIssueMetadata(selectedIssue);
                            onMagazineDetailReady(magazineDetail);
                        }
                    }
                }
            });
        } else {
            // Other types turn the detail itself into the selected issue, so the hook runs
            // synchronously here.
            selectedIssue = magazineDetail.toMagazineIssueInfo(getContentType());
            bindIssueMetadata(selectedIssue);
            onMagazineDetailReady(magazineDetail);
        }
        String trackName;
        if (contentType == ContentType.MAGAZINE.getIntValue() || contentType == ContentType.NEWSPAPER.getIntValue()) {
            trackName = magazineDetail.getTitle() + " | " + magazineDetail.getLatestIssueName();
        } else {
            trackName = magazineDetail.getTitle();
        }
        // Logs the screen view for the magazine and issue codes right away, without waiting for
        // the issue request.
        trackAnalytics(magazineDetail.getCode(), magazineDetail.getIssueCode(), trackName);
    }


    /**
     * SMS and the other messaging share use the same fixed issue base URL, passed with the
     * selected issue.
     */
    public void onMessageShare() {
        if (selectedIssue != null) {
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "share", "Message");
            ShareHelper helper = new ShareHelper(getActivity(), contentType);
            helper.shareIssueBySms(selectedIssue, null, "http://shop.example/magazine/issue/");
        }
    }

    public void onLineShare() {
        if (selectedIssue != null) {
            ((AnalyticsApplication) AppConfig.getInstance().getAppContext()).trackEvent("discover-detail", "share", "Line");
            ShareHelper helper = new ShareHelper(getActivity(), contentType);
            helper.shareIssueToLine(selectedIssue, null, "http://shop.example/magazine/issue/");
        }
    }

    /**
     * Store closes the dialog and runs the static listener when one is set. Sign in closes the
     * dialog, leaves the page and asks the drawer for sign-in.
     */
    private void showAuthorizeDialog() {

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(Html.fromHtml("<font color='#000000'>Please Authorize!</font>"))
                .setMessage("Please sign in before add to library")
                .setPositiveButton("Store", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (sListener != null)
                            sListener.onAction();
                    }
                })
                .setNegativeButton("Sign in", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        signIn();
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Leaves the page before asking for sign-in. The drawer listener must be set here.
     */
    private void signIn() {
        getActivity().onBackPressed();
        MenuActionHandler drawerListener = DrawerManager.getInstance().getDrawerListener();
        drawerListener.onSignInRequired();
    }

    /**
     * Rebuilds the layout like rebindViews but sets no listeners. It clears backIssueItems
     * before rebuilding the strip.
     */
    @Override
    protected void refreshView() {
        rootView = ((LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(getLayoutId(),
                null);
        findViews(rootView);
        addContentView(rootView);
        // Unlike refreshViews, this binding does not call resetToggles, so the new toggles keep
        // their default check state.
        if (magazineDetail != null) {
            bindDetail(magazineDetail);
        }
        if (selectedIssue != null) {
            bindIssueInfo();
            bindIssueMetadata(selectedIssue);
        }
        backIssueItems.clear();
        setupBackIssues(issues);
        updateBackIssueSelection();
    }

    /**
     * Returns without sending when there is no current catalog, no country code, or an empty name.
     * Only magazines, books, audio and Disney books are sent; every other type returns early.
     */
    private void trackAnalytics(String magCode, String issueCode, String trackName) {

        CatalogInfo currentCatalog = CatalogHolder.getInstance().getCurrentCatalog();
        if (currentCatalog == null || currentCatalog.getCountryCode() == null || TextUtils.isEmpty(trackName)) {
            return;
        }


        AnalyticsApplication analyticsApplication = (AnalyticsApplication) getActivity().getApplication();
        com.google.android.gms.analytics.Tracker t = analyticsApplication.getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        t.setScreenName(getScreenName());
        com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder builder = new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder();
        String contentTypeLabel;
        if (contentType == ContentType.MAGAZINE.getIntValue()) {
            contentTypeLabel = "magazine";
            // Only magazine hits carry the magazine code. Every type fills the same fixed slots
            // for country, type label, issue code and name.
            builder.setCustomDimension(7, magCode);
        } else if (contentType == ContentType.BOOK.getIntValue()) {
            contentTypeLabel = "book";
        } else if (contentType == ContentType.AUDIO.getIntValue()) {
            contentTypeLabel = "audio";
        } else if (contentType == ContentType.DISNEYBOOK.getIntValue()) {
            contentTypeLabel = "disney";
        } else {
            return;
        }

        builder.setCustomDimension(10, currentCatalog.getCountryCode());
        builder.setCustomDimension(6, contentTypeLabel);
        builder.setCustomDimension(8, issueCode);
        builder.setCustomDimension(12, trackName);

        t.send(builder.build());
    }

    @Override
    protected String getScreenName() {
        return "discover-detail";
    }

    /**
     * Strips the scheme prefix plus the first marker found: "mi/", then "b/", then "au/". For
     * example, the prefix followed by "b/123" gives "123". A URL without the prefix, or with none
     * of the markers, gives "".
     */
    protected String extractIssueCode(String url) {
        String code = "";
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith(HomeActivity.schemeUrlPrefix)) {
                if (url.contains("mi/"))
                    code = url.substring(HomeActivity.schemeUrlPrefix.length() + "mi/".length(), url.length());
                else if (url.contains("b/"))
                    code = url.substring(HomeActivity.schemeUrlPrefix.length() + "b/".length(), url.length());
                else if (url.contains("au/"))
                    code = url.substring(HomeActivity.schemeUrlPrefix.length() + "au/".length(), url.length());
            }
        }
        return code;
    }

    /**
     * Slides the view by its own height over 300 ms, up into place when shown and down when
     * hidden. fillAfter keeps the end position, and the visibility is set at once, not at the end.
     */
    private void animateVisibility(View view, int visibility) {
        TranslateAnimation animate;
        if (visibility == View.VISIBLE) {
            animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
            animate.setDuration(300);
            animate.setFillAfter(true);
            view.startAnimation(animate);
            view.setVisibility(View.VISIBLE);
        } else {
            animate = new TranslateAnimation(0, 0, 0, view.getHeight());
            animate.setDuration(300);
            animate.setFillAfter(true);
            view.startAnimation(animate);
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Wired only on phones, where readLayout exists. A change under 10 px is ignored. For example,
     * y 200 from oldY 215 is a 15 px scroll up and shows the bar, and y 230 from 215 hides it.
     */
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY) {
        if (y < oldY - 10) {
            if (readLayout.getVisibility() != View.VISIBLE)
                animateVisibility(readLayout, View.VISIBLE);
        } else if (y > oldY + 10) {
            if (readLayout.getVisibility() != View.GONE)
                animateVisibility(readLayout, View.GONE);
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stops any sample that is playing once the host activity is created, so it does not play
        // over the detail page.
        SamplePlayer.getInstance().stop();
    }

    /**
     * True only for the tablet layout. The publisher and rank labels switch between labelled and
     * colon-only text on it.
     */
    public boolean isHomeLayout() {
        return HomeActivity.isTabletLayout();
    }

    /**
     * Callback for a magazine chosen from a group list, passed with its source and the view id.
     */
    public interface OnMagazineSelectListener {
        void onSelect(MagazineGroupInfo group, ListMagazine magazine, String source, int viewId);
    }


}
