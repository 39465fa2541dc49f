/*
 * Shows a read-only summary of what the user entered in the hosting activity: name, email,
 * subject, message, attached media, and a response text rendered from HTML. The caller must set
 * the media list and message before the view is created, because onCreateView runs initViews,
 * loadData and bindListeners in that order and reads both values then. Leaving this screen by the
 * toolbar or the back key finishes the activity rather than only dismissing the dialog.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melnevex.buffet.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.ookbeeme.utils.MediaPreviewModel;
import melnevex.lib.ookbeeme.view.MediaPreviewView;

public class FinishHelpshiftFragment extends AppDialogFragment {

    /**
     * Starts as an empty list so initViews passes a non-null list to the preview view even when
     * setMediaPreviews is never called.
     */
    private ArrayList<MediaPreviewModel> mediaPreviews = new ArrayList<>();
    private String message;

    private View rootView;
    private TextView nameText, emailText, reviewText, respondText, subjectText;
    private CircleImageView reviewImage, userImage;
    private MediaPreviewView mediaPreview;
    private Toolbar toolbar;
    private HelpShiftActivity activity;
    private ScrollView scrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_finish_helpshift, container, false);
        // The cast ties this fragment to one activity class; any other host throws
        // ClassCastException here.
        activity = (HelpShiftActivity) getActivity();
        initViews();
        loadData();
        bindListeners();
        return rootView;
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.helpshift_toolbar);
        mediaPreview = (MediaPreviewView) rootView.findViewById(R.id.mediaPreviewView);
        scrollView = (ScrollView) rootView.findViewById(R.id.scrollView_finish_helpshift);
        nameText = (TextView) rootView.findViewById(R.id.textView_name);
        emailText = (TextView) rootView.findViewById(R.id.textView_email);
        userImage = (CircleImageView) rootView.findViewById(R.id.imageView_username);
        reviewImage = (CircleImageView) rootView.findViewById(R.id.imageView_review);
        subjectText = (TextView) rootView.findViewById(R.id.textView_subject_review);
        reviewText = (TextView) rootView.findViewById(R.id.textView_review);
        respondText = (TextView) rootView.findViewById(R.id.textView_respond);
        // Passes the list currently held, so a setMediaPreviews call after the view exists only
        // replaces this field, not the list already handed over.
        mediaPreview.setMediaList(mediaPreviews);
        mediaPreview.setPreviewMode(2);
    }

    @Override
    protected void loadData() {
        ProfileDetailInfo userProfileInfo = UserManager.getInstance().getSession().getUser().getProfileDetail();
        // Guests, and users whose profile or image URL is null or empty, get the bundled default
        // picture; the null check on userProfileInfo comes before its getters, so the condition
        // stops before calling them on null.
        if (!UserManager.getInstance().getSession().isRegistered() || userProfileInfo == null || userProfileInfo.getProfileImageUrl() == null || userProfileInfo.getProfileImageUrl().isEmpty()) {
            Glide.with(getContext()).load( Integer.valueOf(R.drawable.me_pic_profile) ).into(userImage);
        } else {
            Glide.with(getContext())
                    .load( userProfileInfo.getProfileImageUrl() )
                    .into(userImage);
        }
        // The reviewer image always shows the bundled default picture.
        Glide.with(getContext()).load(Integer.valueOf(R.drawable.me_pic_profile)).into(reviewImage);
        toolbar.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        nameText.setText(activity.getName());
        emailText.setText(getActivity().getResources().getString(R.string.email_helpshift) + ": " + activity.getEmail());
        subjectText.setText(activity.getSubjectInput().getText());
        reviewText.setText(activity.getMessage());
        // message is rendered as HTML, so setMessage must be called before the view is created.
        respondText.setText(Html.fromHtml(message));
        // The scroll is posted with a 100 ms delay so it runs after the text and media have been
        // laid out; scrolling at once would use the old content height and stop short of the
        // bottom.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100);
    }

    @Override
    protected void bindListeners() {

    }

    /**
     * Replaces the default dismiss so the back key closes the whole activity, the same as the
     * toolbar's navigation button.
     */
    @Override
    protected void onBackKeyPressed() {
        getActivity().finish();
    }

    public void setMediaPreviews(ArrayList<MediaPreviewModel> mediaPreviews) {
        this.mediaPreviews = mediaPreviews;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
