/*
 * Shows a full-screen promotion dialog for one book and, when the user accepts, shares that book
 * to Facebook. The three-argument constructor stores the book and message in the fragment
 * arguments, and onCreate reads them back, so a dialog the system rebuilds through the empty
 * constructor gets the same data. onCreateView wraps the inflated layout in a frame, then binds
 * the views, attaches one shared click listener and fills the texts and image from the book. The
 * yes button starts the share, while the no button and the close icon dismiss the dialog.
 */
package melnevex.lib.ookbeeme.dialog;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import melnevex.lib.audio.player.ShareHelper;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.service.userapi.BookShareInfo;

public class PromotionShareBookDialog extends DialogFragment {
    private static final String         LOG_TAG         = "PromotionShareBookDialog";
    public static final String          DIALOG_TAG      = "PROMOTIONSHAREBOOKDIALOG__DIALOG_FRAGMENT_TAG";
    private static final String         ARG_BOOK_INFO   = "bookInfo";
    private static final String         ARG_MESSAGE     = "message";
    private View                        contentView;
    private TextView titleView, subtitleView, detailView;
    private Button yesButton, noButton;
    private ImageView bookImageView, closeView;
    private String message;

    /**
     * One listener serves all three clickable views and tells them apart by comparing ids with the
     * bound fields. It therefore needs bindViews to have run before any click, and if two ids were
     * equal the first matching branch would win.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
            {
            int id = v.getId();
            if(id == yesButton.getId())
                shareBook();
            else if (id == noButton.getId())
                PromotionShareBookDialog.this.dismiss();
            else if (id == closeView.getId())
                PromotionShareBookDialog.this.dismiss();
            }
        };

    private FrameLayout                 rootLayout;
    private BookShareInfo               bookInfo;
    private FragmentActivity            activity;


    /**
     * The system rebuilds a restored dialog (after a turn or a process restart) through this
     * constructor; onCreate takes the book back from the arguments.
     */
    public PromotionShareBookDialog()
        {
        }

    /**
     * The fields are set for immediate use, but only the arguments bundle survives recreation.
     * putSerializable requires BookShareInfo to be Serializable.
     */
    public PromotionShareBookDialog(final BookShareInfo bookInfo, final String message, final FragmentActivity activity)
        {
        this.bookInfo = bookInfo;
        this.activity = activity;
        this.message = message;
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_BOOK_INFO, bookInfo);
        arguments.putString(ARG_MESSAGE, message);
        setArguments(arguments);
        }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Needs arguments to have been set; it is called before super.onCreate, so the bundle is
        // read on every creation, restored or not.
        bookInfo = (BookShareInfo) getArguments().getSerializable(ARG_BOOK_INFO);
        message = getArguments().getString(ARG_MESSAGE);
        // Takes the activity from the host, because the one passed to the constructor is lost when
        // the fragment is recreated.
        activity = getActivity();
        // The frameless style is applied only when notifyLanguageChanged returns false; otherwise
        // the default DialogFragment style stays.
        if(!HomeActivity.notifyLanguageChanged()){
            int style = DialogFragment.STYLE_NO_FRAME;
            int theme;
            // Holo themes exist only from API 11, so older devices fall back to the plain dialog
            // theme.
            if (android.os.Build.VERSION.SDK_INT < 11)
                theme = android.R.style.Theme_Dialog;
            else
                theme = android.R.style.Theme_Holo_Light;

            setStyle(style, theme);
        }
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
        {
        // Remove default title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The fade animation is set on the window attributes, so it applies however the dialog is
        // shown or dismissed.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.FadeWindowAnimation;
        if(!HomeActivity.notifyLanguageChanged()) {
            // Full-screen sizing follows the same condition as the style, so both change together.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // The activity field is the context here, which is why onCreate must refresh it before the
        // view is built.
        rootLayout = new FrameLayout(activity);
        rootLayout.setId(R.id.user_profile_root_framlayout_id);
            // The layout is inflated without a parent, so its root layout params are dropped, and
            // addView on the FrameLayout gives it default match-parent params.
            contentView = inflater.inflate(R.layout.promotion_share_dialog, null);
        // Outside taps no longer dismiss the dialog; the no button, the close icon or a back press
        // still can.
        getDialog().setCanceledOnTouchOutside(false);
            rootLayout.addView(contentView);
            initViews();
        return rootLayout;
        }

    // *****************************************************************************************************************
    //
    //                                                  User Interface
    //
    // *****************************************************************************************************************

    private void initViews()
        {
        // The order matters: the listeners and fillViews both use the fields that bindViews
        // assigns.
        bindViews();
        bindListeners();
        fillViews();
        }

    private void bindViews()
        {
        titleView       = (TextView) contentView.findViewById(R.id.txtview_promotion_share_dialog_title);
        subtitleView    = (TextView) contentView.findViewById(R.id.txtview_promotion_share_dialog_subtitle);
        detailView      = (TextView) contentView.findViewById(R.id.txtview_promotion_share_dialog_detail);
        yesButton       = (Button) contentView.findViewById(R.id.btn_promotion_share_yes);
        noButton        = (Button) contentView.findViewById(R.id.btn_promotion_share_no);
        bookImageView   = (ImageView)contentView.findViewById(R.id.imageview_promotion_share_dialog_book);
        closeView       = (ImageView)contentView.findViewById(R.id.imgview_promotion_share_close);
        }
    private void bindListeners()
        {
        closeView.setOnClickListener(clickListener);
        noButton.setOnClickListener(clickListener);
        yesButton.setOnClickListener(clickListener);
        }

    private void fillViews()
        {
        // bookInfo must be non-null here, or filling the views throws.
        titleView.setText(bookInfo.getTitle());
        subtitleView.setText(bookInfo.getSubtitle());
        detailView.setText(bookInfo.getDetail());
        // Universal Image Loader must be initialised before displayImage, or the call throws an
        // IllegalStateException.
        ImageLoader.getInstance().displayImage(bookInfo.getImageUrl(), bookImageView);
        }
    // *****************************************************************************************************************
    //
    //                                                  Request - Response
    //
    // *****************************************************************************************************************

    private void shareBook() {
        // The share text joins title and subtitle, so "Moon" and "Part 1" become "Moon - Part 1".
        // Uri.parse throws on a null share URL.
        new ShareHelper(getActivity(),999).shareToFacebook(bookInfo.getTitle() + " - " + bookInfo.getSubtitle()
            , null
            , bookInfo.getImageUrl()
            , Uri.parse(bookInfo.getShareUrl())
            , new FacebookCallback() {
                @Override
                public void onSuccess(Object o) {
                    // The raw FacebookCallback delivers an Object, so the cast relies on the share
                    // reporting a Sharer.Result.
                    Sharer.Result result = (Sharer.Result) o;

                    onResult(result);
                }

                // The callback's own helper, not part of FacebookCallback; it receives the cast
                // result and takes no action.
                public void onResult(Sharer.Result result) {
                    // nothing;
                }

                @Override
                public void onCancel() {
                    // nothing;
                }

                @Override
                public void onError(FacebookException error) {
                    // nothing;
                }
            });
    }

    }
