/*
 * Shows a read-only preview of a support report that the hosting HelpShiftActivity has collected,
 * then posts it and opens a thank-you dialog. onCreateView inflates the layout and runs initViews,
 * loadData and bindListeners in that order. loadData reads the name, email, subject and message
 * from the attached activity, so the host must be a HelpShiftActivity before the view is created.
 * The send button shows a loading dialog, builds a ReportRequest and runs it through a
 * SpiceManager that is started in onStart and stopped in onStop. On success, the attachments and
 * the server's user message go to a FinishHelpshiftFragment shown as a child dialog. On failure,
 * only the loading dialog is dismissed.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;

import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.callbacks.FileOperationListener;
import melnevex.lib.ookbeeme.helpshift.model.ReportResponse;
import melnevex.lib.ookbeeme.helpshift.request.ReportRequest;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.ookbeeme.utils.MediaPreviewModel;
import melnevex.lib.ookbeeme.utils.ProgressDialogHelper;
import melnevex.lib.ookbeeme.view.MediaPreviewView;

public class HelpShiftPreviewFragment extends AppDialogFragment implements FileOperationListener {

    private Toolbar toolbar;
    private CircleImageView avatarImage;
    private TextView nameText;
    private TextView emailText;
    private TextView subjectText;
    private TextView messageText;
    private LinearLayout sendButton;
    private MediaPreviewView mediaPreview;
    /**
     * Starts as an empty list so initViews always hands a non-null list to the preview view. The
     * preview gets whatever list this field holds when initViews runs.
     */
    private ArrayList<MediaPreviewModel> attachments = new ArrayList<>();
    private String userInput;
    /**
     * Runs requests through the Jackson/Spring RoboSpice service. It can only execute requests
     * between start in onStart and shouldStop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    private HelpShiftActivity activity;
    private View rootView;
    private ProgressDialogHelper loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is built in onCreate, so it exists before the send button can be clicked.
        loadingDialog = new ProgressDialogHelper(getActivity()).build();
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        spiceManager.shouldStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is kept only when it is a HelpShiftActivity. Otherwise the field stays null,
        // and both loadData and buildReportRequest dereference it.
        if (context instanceof HelpShiftActivity) {
            activity = (HelpShiftActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not hold on to a detached activity.
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_helpshift_preview, container, false);
        // initViews must run before loadData, because loadData writes into the views that
        // initViews looks up.
        initViews();
        loadData();
        bindListeners();
        return rootView;
    }

    @Override
    protected void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.helpshift_toolbar);
        nameText = (TextView) rootView.findViewById(R.id.textView_helpshift_preview_name);
        avatarImage = (CircleImageView) rootView.findViewById(R.id.imageView_username);
        sendButton = (LinearLayout) rootView.findViewById(R.id.ll_send_button);
        subjectText = (TextView) rootView.findViewById(R.id.textView_subject_review);
        emailText = (TextView) rootView.findViewById(R.id.textView_helpshift_preview_email);
        messageText = (TextView) rootView.findViewById(R.id.textView_helpshift_preview_text);
        mediaPreview = (MediaPreviewView) rootView.findViewById(R.id.mediaPreviewView);
        mediaPreview.setMediaList(attachments);
        mediaPreview.setPreviewMode(2);
    }

    @Override
    protected void loadData() {
        // The session and user are dereferenced without checks; only the profile detail itself may
        // be null here.
        final ProfileDetailInfo user = UserManager.getInstance().getSession().getUser().getProfileDetail();
        // The remote avatar is loaded only for a registered user with a non-empty image URL. Every
        // other case falls back to the bundled profile drawable.
        if (UserManager.getInstance().getSession().isRegistered() && user != null
                && user.getProfileImageUrl() != null && (!user.getProfileImageUrl().isEmpty())) {
            Glide.with(getContext())
                    .load(user.getProfileImageUrl()).into(avatarImage);
        } else
            Glide.with(getContext())
                    .load(R.drawable.me_pic_profile).into(avatarImage);
        nameText.setText(activity.getName());
        emailText.setText(getActivity().getResources().getString(R.string.email_helpshift) + ": " +
                activity.getEmail());
        // Reads the current text of the activity's subject input field.
        subjectText.setText(activity.getSubjectInput().getText());
        messageText.setText(activity.getMessage());

        // Navigating back closes the preview without sending anything.
        toolbar.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request starts, and both the success and failure
                // callbacks dismiss it.
                loadingDialog.show();
                AuthenticatedRestRequest<ReportResponse> request = buildReportRequest();

                spiceManager.execute(request, new RequestListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        handleReportSuccess((ReportResponse) result);
                    }

                    @Override
                    public void onRequestFailure(SpiceException spiceException) {
                        loadingDialog.dismiss();
                    }

                    public void handleReportSuccess(ReportResponse result) {
                        loadingDialog.dismiss();
                        FinishHelpshiftFragment thankYouPage = new FinishHelpshiftFragment();
                        thankYouPage.setMediaPreviews(attachments);
                        // Passes the userMessage from the response's data payload to the thank-you
                        // dialog.
                        thankYouPage.setMessage(result.getData().getUserMessage());

                        // The dialog uses the child fragment manager, so it is nested in this
                        // fragment, and it is tagged with its class name.
                        thankYouPage.show(getChildFragmentManager(),
                                FinishHelpshiftFragment.class.getName());
                    }
                });
            }
        });
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onFinished(File file) {

    }

    @Override
    public void onFailed(File file) {
    }

    @Override
    public void onCancelled() {

    }

    @Override
    protected void bindListeners() {

    }

    /**
     * Builds base + "/support/app/" + folder + "/report". For example, base B and folder F give
     * B/support/app/F/report.
     */
    public AuthenticatedRestRequest<ReportResponse> buildReportRequest() {
        String url = ServiceUrls.getReportProblemServiceUrl().concat("/support/app/") + StorageManager.folderName;
        url = url.concat("/report");

        // The request reads the form fields from the activity when it runs, but it takes the media
        // count at construction.
        return new ReportRequest(url, activity);
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public ArrayList<MediaPreviewModel> getAttachments() {
        return attachments;
    }

    /**
     * Replaces the list reference. It must be called before onCreateView for the preview to show
     * the new list. A send passes whatever list is held at click time.
     */
    public void setAttachments(ArrayList<MediaPreviewModel> attachments) {
        this.attachments = attachments;
    }
}
