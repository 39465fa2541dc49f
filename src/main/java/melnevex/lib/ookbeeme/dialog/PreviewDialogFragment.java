/*
 * Shows the pages of a magazine issue's preview in a dismissable full-screen dialog, with the info
 * and purchase views hidden and the share icons active. Callers set the issue with setIssueInfo
 * before showing the dialog. onStart then starts the request manager and fetches the preview
 * pages, cached under a per-issue key. When the page list arrives, the pager is told how many
 * pages there are and calls back into createPageView, which this class supplies as the pager's
 * renderer. A missing issue or a failed request closes the dialog and shows a "no preview" message
 * instead.
 */
package melnevex.lib.ookbeeme.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.FileInfo;
import melnevex.lib.data.ui.PageViewInfo;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.item.PreviewItemView;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.catalogapi.PreviewCore;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.ServiceLocator;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.userapi.PageGroupInfo;
import melnevex.lib.ui.custom.ObLibraryImageView;
import melnevex.lib.ui.custom.ScrollPageController;
import melnevex.lib.ui.PageViewFactory;
import melnevex.lib.audio.player.ShareHelper;

public class PreviewDialogFragment extends DialogFragment implements PageViewFactory {
    private Button button1;
    private Button button2;
    private TextView issueNameText;
    private MagazineIssueInfo issueInfo;
    private ObLibraryImageView magazineImage;
    private TextView printPriceText;
    private TextView authorText;
    private TextView melnevexPriceText;
    private TextView youSaveText;
    private TextView saveSubscriptionText;
    private TextView singleIssueText;
    private LinearLayout subscriptionGroup;
    private Activity activity;
    private List<FileInfo> pages = new ArrayList<>();
    private ScrollPageController previewPager;
    /**
     * Prefixed to the lookup key to form the cache key, so each issue or magazine has its own
     * cached preview.
     */
    private static final String PREVIEW_KEY_PREFIX = "preview_";
    protected CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Built once when the class loads and shared by every PreviewItemView created here.
     */
    private static DisplayImageOptions displayOptions =
            melnevex.lib.v3.app.AppConfig.getInstance().getImageOptions().build();

    private RelativeLayout rootDialog;
    /**
     * Selects the lookup key: the issue code when true, the magazine code otherwise. The
     * no-argument constructor leaves it false.
     */
    private boolean useIssueCode;

    public PreviewDialogFragment() {
    }

    public PreviewDialogFragment(boolean useIssueCode) {
        this.useIssueCode = useIssueCode;
    }

    /**
     * Must be called before the dialog starts, because loadPreview reads issueInfo in onStart and
     * closes the dialog if it is null.
     */
    public void setIssueInfo(MagazineIssueInfo issueInfo) {
        this.issueInfo = issueInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.me_previewdialog, container);
        setupActionButtons(v);
        setupInfoViews(v);
        return v;
    }

    private void setupInfoViews(View v) {
        rootDialog = (RelativeLayout)v.findViewById(R.id.rootDialog);
        // A tap anywhere on the root layout closes the dialog.
        rootDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        magazineImage = (ObLibraryImageView)v.findViewById(R.id.img);
        magazineImage.setVisibility(View.GONE);
        v.findViewById(R.id.viewItemInfo).setVisibility(View.GONE);
        issueNameText = (TextView)v.findViewById(R.id.txtIssueName);
        issueNameText.setVisibility(View.GONE);
        melnevexPriceText = (TextView)v.findViewById(R.id.txtMelnevexPrice);
        melnevexPriceText.setVisibility(View.GONE);
        authorText = (TextView)v.findViewById(R.id.txtAuthor);
        authorText.setVisibility(View.GONE);
        saveSubscriptionText = (TextView)v.findViewById(R.id.txtSaveSubscription);
        saveSubscriptionText.setVisibility(View.GONE);
        printPriceText = (TextView)v.findViewById(R.id.txtPrintListPrice);
        printPriceText.setVisibility(View.GONE);
        singleIssueText = (TextView)v.findViewById(R.id.txtSingleIssue);
        singleIssueText.setVisibility(View.GONE);
        subscriptionGroup = (LinearLayout)v.findViewById(R.id.groupSubscription);
        subscriptionGroup.setVisibility(View.GONE);
        youSaveText = (TextView)v.findViewById(R.id.txtYouSave);
        youSaveText.setVisibility(View.GONE);
        v.findViewById(R.id.layout_function).setVisibility(View.GONE);
    }

    private void setupActionButtons(View v) {
        TextView txt = (TextView) v.findViewById(R.id.txt_slide_to_seemore);
        txt.setTypeface(melnevex.lib.ookbeeme.FontManager.getInstance().getLightTypeface());
        button1 = (Button) v.findViewById(R.id.button1);
        button1.setVisibility(View.GONE);

        button2 = (Button) v.findViewById(R.id.button2);
        button2.setVisibility(View.GONE);

        Button btnShare = (Button) v.findViewById(R.id.btnShare);
        btnShare.setVisibility(View.GONE);

        previewPager =(ScrollPageController) v.findViewById(R.id.list);
        // Registers this fragment as the page renderer, so the pager obtains its page views from
        // createPageView.
        previewPager.setPageRenderer(this);
        previewPager.setRenderEnabled(false);
        previewPager.setLongClickable(false);

        final ImageView shareFb = (ImageView) v.findViewById(R.id.img_fb);
        final ImageView shareTwitter = (ImageView) v.findViewById(R.id.img_twitter);
        final ImageView shareLine = (ImageView) v.findViewById(R.id.img_line);
        final ImageView shareEtc = (ImageView) v.findViewById(R.id.img_etc);

        // Each share icon acts only when issueInfo is set. The shareTwitter and shareLine handlers
        // also require a non-null issue code.
        shareFb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issueInfo != null) {
                    new ShareHelper(getActivity(), 0).shareIssueToFacebook(issueInfo.getCode(), issueInfo);
                }
            }
        });
        shareTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issueInfo != null) {
                    String code = issueInfo.getCode();
                    if (code != null) {
                        new ShareHelper(getActivity(), 0).shareIssueToTwitter(code, issueInfo);
                    }
                }
            }
        });
        shareLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issueInfo != null && issueInfo.getCode() != null) {
                    new ShareHelper(getActivity(), 0).shareIssueToLine(issueInfo, null, "http://books.example/magazine/issue/");
                }
            }
        });
        shareEtc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issueInfo != null) {
                    new ShareHelper(getActivity(), 0).shareIssueByEmail(issueInfo, null, "http://books.example/magazine/issue/");
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The request manager is started before loadPreview issues its request, and onStop asks it
        // to stop.
        spiceManager.start(getActivity());
        loadPreview();
    }

    @Override
    public void onStop() {
        super.onStop();
        spiceManager.shouldStop();
    }

    private void loadPreview() {
        // Without an issue there is nothing to look up, so the dialog closes and a confirm dialog
        // reports that no preview exists.
        if (issueInfo == null) {
            dismiss();
            melnevex.lib.ookbeeme.MainMenu.showConfirmDialog(getActivity(), false, getResources().getString(R.string.Preview), getResources().getString(R.string.no_preview), "OK", null, null, null);
        } else {
            String key;
            if (useIssueCode) {
                key = issueInfo.getCode();
            } else {
                key = issueInfo.getMagazineCode();
            }

            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest requestCoverGroupInfoAction = ((ServiceLocator) (UserManager.getInstance().getSession().getData()))
                    .getCatalogApi().requestPreviewPage(key);
            // Cached for one week
            spiceManager.executeWithCache(requestCoverGroupInfoAction, PREVIEW_KEY_PREFIX + key, 604800000L, new ResponseCallback<PreviewCore>() {
                @Override
                public void onFailure(ServiceError error) {
                    dismiss();
                    melnevex.lib.ookbeeme.MainMenu.showConfirmDialog(getActivity(), false, getResources().getString(R.string.Preview), getResources().getString(R.string.no_preview), "OK", null, null, null);
                }

                @Override
                public void onSuccess(PreviewCore result) {
                    // Stores the page list for createPageView to read; an empty list leaves the
                    // pager unloaded.
                    pages = ((PageGroupInfo) result.getData()).getList();
                    if (pages.size() > 0) {
                        previewPager.loadPages(null, true, pages.size(), true);
                        if (HomeActivity.isTabletMode()) {
                            // In tablet mode the pager opens on position 1 rather than 0. With the
                            // pairing in createPageView, position 1 shows the first two pages side
                            // by side.
                            previewPager.setSelection(1);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        // Kept as a fallback for createPageView when getActivity() returns null.
        activity = a;
    }

    // Each page shows two facing previews; the first and the last show only one.
    @Override
    public View createPageView(PageViewInfo info) {
        // Reuses the view the pager supplies and builds a new PreviewItemView only when there is
        // none.
        View view = info.getView();
        if (view == null) {
            if (getActivity() != null) {
                activity = getActivity();
            }
            view = new PreviewItemView(activity, displayOptions);
        }
        PreviewItemView v = (PreviewItemView) view;
        int pageIndex = info.getPageIndex();
        // Example with three pages p0, p1 and p2: index 0 shows (none, p0), 1 shows (p0, p1), 2
        // shows (p1, p2) and 3 shows (p2, none). Only index 0 passes true as the third argument.
        if (pageIndex == 0) {
            v.setPreviews(null, pages.get(pageIndex), true);
        } else if (pageIndex == pages.size()) {
            v.setPreviews(pages.get(pageIndex - 1), null, false);
        } else {
            v.setPreviews(pages.get(pageIndex - 1), pages.get(pageIndex), false);
        }
        return v;
    }

    @Override
    public void recycle() {

    }
}
