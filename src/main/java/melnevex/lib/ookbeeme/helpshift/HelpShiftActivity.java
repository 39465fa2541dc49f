/*
 * Runs a support-request form that collects name, email, phone, subject and message text plus up
 * to three picked images, then opens a preview fragment for sending. Each picked batch goes
 * through three chained network stages: a RoboSpice request fetches one upload target URL per new
 * image, OkHttp PUTs each file to its target, and a second RoboSpice request submits each target.
 * The stages share the parallel lists pickedMedia, uploadedPaths and uploadedNames and the
 * counters fetchIndex, uploadIndex, submitIndex, totalCount and baseIndex. Any failure rewinds the
 * counters to baseIndex. Once every stage succeeds, each item's path is replaced by its uploaded
 * URL.
 */
package melnevex.lib.ookbeeme.helpshift;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.R;
import com.stfalcon.frescoimageviewer.ImageViewer;
import com.yalantis.ucrop.util.FileUtils;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import melnevex.lib.analytic.ObAppCompatActivity;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.adapter.MediaPreviewAdapter;
import melnevex.lib.ookbeeme.callbacks.IndexedResultCallback;
import melnevex.lib.ookbeeme.callbacks.ResultCallback;
import melnevex.lib.ookbeeme.helpshift.model.ConfigResponse;
import melnevex.lib.ookbeeme.helpshift.model.UrlResponse;
import melnevex.lib.ookbeeme.helpshift.request.ConfigRequest;
import melnevex.lib.ookbeeme.helpshift.request.ResolveUrlRequest;
import melnevex.lib.ookbeeme.service.AuthenticatedRestRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.utils.GridSpacingDecoration;
import melnevex.lib.ookbeeme.utils.ImagePickerHelper;
import melnevex.lib.ookbeeme.utils.MediaPreviewModel;
import melnevex.lib.ookbeeme.utils.MediaType;
import melnevex.lib.ookbeeme.utils.ProgressDialogHelper;

/**
 * Passes itself to ImagePickerHelper as the MediaPickCallback, so the picker's results come back
 * to onImagesSelected.
 */
public class HelpShiftActivity extends ObAppCompatActivity implements ImagePickerHelper.MediaPickCallback {

    private MediaPreviewAdapter previewAdapter;
    private Toolbar toolbar;
    private RecyclerView previewList;
    private ImageView cameraButton;

    /**
     * Caps attachments at three: remainingSlots returns 3 minus the picked count for images, and
     * updateCameraButton disables the picker at this size.
     */
    protected static final int MAX_MEDIA_COUNT = 3;

    /**
     * Attachments in pick order. Each index matches the same index in uploadedPaths and
     * uploadedNames once its batch has finished.
     */
    private ArrayList<MediaPreviewModel> pickedMedia = new ArrayList<>();
    /**
     * One dot per image in the full-screen viewer overlay; selectedIndex is the dot currently
     * marked selected.
     */
    private List<ImageView> indicators = new ArrayList<>();
    private int selectedIndex = 0;
    private LinearLayout indicatorContainer;


    private LinearLayout nameLayout;
    private LinearLayout emailLayout;
    private LinearLayout phoneLayout;
    private LinearLayout subjectLayout;

    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText subjectInput;

    private TextView nameLabel;
    private TextView emailLabel;
    private TextView phoneLabel;
    private TextView subjectLabel;
    private EditText messageInput;
    private TextView postButton;
    /**
     * True only when all five text fields are non-empty. The post button is enabled in both cases,
     * so its click handler reads this flag to choose between flagging empty fields and opening the
     * preview.
     */
    private boolean formValid;

    /**
     * Sends the raw file PUTs. The 60-second connect, read and write timeouts give large images
     * time to transfer.
     */
    private OkHttpClient httpClient;
    /**
     * Upload target URLs from the config request, one per picked item. Entries at or after
     * baseIndex are dropped when a new batch starts.
     */
    private List<String> uploadedPaths;
    /**
     * Target URLs with their query strings cut off. These are appended only after a whole batch is
     * submitted, so the list can be shorter than pickedMedia while a batch is still running.
     */
    private List<String> uploadedNames;
    private ProgressDialogHelper loadingDialog;
    private LinearLayoutManager layoutManager;
    /**
     * Set to the same list object as pickedMedia when the preview opens, so URL changes made
     * through either name show in both. Null until then.
     */
    private ArrayList<MediaPreviewModel> selectedMedia;

    /**
     * Re-checks form validity on each text change in any of the five inputs.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSubmitState();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Runs the config and submit requests. Requests only run between start in onStart and
     * shouldStop in onStop.
     */
    private SpiceManager spiceManager = new SpiceManager(JacksonSpringAndroidSpiceService.class);
    /**
     * Number of items the current chain must reach: each stage stops when its counter equals this
     * value.
     */
    private int totalCount = 0;
    /**
     * Count of fetched upload targets. Like uploadIndex and submitIndex, it equals the number of
     * items that have passed that stage.
     */
    private int fetchIndex = 0;
    private int uploadIndex = 0;
    private int submitIndex = 0;
    /**
     * Count of items finished by earlier batches. Each failure rewinds the stage counters to this
     * value, so items that already succeeded are not redone.
     */
    private int baseIndex = 0;


    @Override
    protected String getGoogleAnalyticsScreenName()
    {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_shift);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Kept open from the first config request until the chain ends or any stage fails.
        loadingDialog = new ProgressDialogHelper(this)
                .buildWithMessage(getResources().getString(R.string.uploading));

        // Initialize Fresco with the required config
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setProgressiveJpegConfig(new SimpleProgressiveJpegConfig())
                .setResizeAndRotateEnabledForNetwork(true)
                .setDownsampleEnabled(true)
                .build();
        // Fresco must be set up before showImagePreview opens the Fresco-based ImageViewer.
        Fresco.initialize(this, config);


        // Initialize the HTTP client in this class
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // Views must be bound first, because setupListeners attaches listeners to these fields and
        // would throw on nulls.
        bindViews();
        setupListeners();
    }


    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {

        // The inflater calls this once for each view it creates, so the soft keyboard is asked to
        // stay hidden while the layout is being built.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return super.onCreateView(name, context, attrs);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Started here so that requests from uploadNextImage and submitUploadedImages have a
        // running service.
        spiceManager.start(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        spiceManager.shouldStop();
    }

    private void bindViews() {

        toolbar = (Toolbar) findViewById(R.id.helpshift_toolbar);
        previewList = (RecyclerView) findViewById(R.id.recyclerView_previewPickedFile);
        cameraButton = (ImageView) findViewById(R.id.imageView_helpshift_camera);

        nameLayout = (LinearLayout) findViewById(R.id.ll_helpshift_name);
        emailLayout = (LinearLayout) findViewById(R.id.ll_helpshift_email);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_helpshift_phone_number);
        subjectLayout = (LinearLayout) findViewById(R.id.ll_helpshift_subject);

        nameInput = (EditText) findViewById(R.id.editText_helpshift_name);
        emailInput = (EditText) findViewById(R.id.editText_helpshift_email);
        phoneInput = (EditText) findViewById(R.id.editText_helpshift_phone_number);
        subjectInput = (EditText) findViewById(R.id.editText_helpshift_subject);

        nameLabel = (TextView) findViewById(R.id.textView_helpshift_name);
        emailLabel = (TextView) findViewById(R.id.textView_helpshift_email);
        phoneLabel = (TextView) findViewById(R.id.textView_helpshift_phone_number);
        subjectLabel = (TextView) findViewById(R.id.textView_helpshift_subject);

        messageInput = (EditText) findViewById(R.id.editText_helpshift);

        postButton = (TextView) findViewById(R.id.post_button);
        postButton.setEnabled(true);
    }

    /**
     * A field counts as filled when its text has length above zero; whitespace counts as filled.
     * The button state is set the same way in both branches, and only formValid differs.
     */
    private void updateSubmitState() {
        if (nameInput.getText().length() == 0 ||
                emailInput.getText().length() == 0 ||
                phoneInput.getText().length() == 0 ||
                subjectInput.getText().length() == 0 ||
                messageInput.getText().length() == 0
                ){
            postButton.setEnabled(true);
            formValid = false;
        }else {
            postButton.setEnabled(true);
            formValid = true;
        }
    }

    private void setupListeners() {
        // Created here, before any listener can fire, because the removal and upload callbacks
        // index into both lists.
        uploadedPaths = new ArrayList<>();
        uploadedNames = new ArrayList<>();

        // The four header rows use the same tap-to-edit pattern: hide the label, show and focus
        // the EditText, then ask for the soft keyboard.
        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nameLabel.setVisibility(View.GONE);
                nameInput.setVisibility(View.VISIBLE);
                nameInput.requestFocus();
                nameInput.setFocusableInTouchMode(true);

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        emailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailLabel.setVisibility(View.GONE);
                emailInput.setVisibility(View.VISIBLE);
                emailInput.requestFocus();
                emailInput.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.showSoftInput(emailInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        phoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneLabel.setVisibility(View.GONE);
                phoneInput.setVisibility(View.VISIBLE);
                phoneInput.requestFocus();
                phoneInput.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.showSoftInput(phoneInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        subjectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                subjectLabel.setVisibility(View.GONE);
                subjectInput.setVisibility(View.VISIBLE);
                subjectInput.requestFocus();
                subjectInput.setFocusableInTouchMode(true);
                InputMethodManager imm = (InputMethodManager) HelpShiftActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                assert imm != null;
                imm.showSoftInput(subjectInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        nameInput.addTextChangedListener(textWatcher);
        // When the input loses focus, its text is copied to the label and the label is shown
        // again, so the row shows the entered value.
        nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    nameLabel.setText(nameInput.getText().toString());
                    nameInput.setVisibility(View.GONE);
                    nameLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        emailInput.addTextChangedListener(textWatcher);
        emailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    emailLabel.setText(emailInput.getText().toString());
                    emailInput.setVisibility(View.GONE);
                    emailLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        phoneInput.addTextChangedListener(textWatcher);
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    phoneLabel.setText(phoneInput.getText().toString());
                    phoneInput.setVisibility(View.GONE);
                    phoneLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        subjectInput.addTextChangedListener(textWatcher);
        subjectInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b){
                    subjectLabel.setText(subjectInput.getText().toString());
                    subjectInput.setVisibility(View.GONE);
                    subjectLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        messageInput.addTextChangedListener(textWatcher);
        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

            }
        });

        // Runs once up front so formValid is correct before the user types; with empty fields it
        // starts out false.
        updateSubmitState();

        toolbar.setNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        GridSpacingDecoration decoration = new GridSpacingDecoration(this, true);
        decoration.setOrientation(0);
        previewList.addItemDecoration(decoration);


        previewAdapter = new MediaPreviewAdapter();
        // Handles removal of an attachment at the given index.
        previewAdapter.setSelectionListener(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                // Remove the file from the state
                pickedMedia.remove((int) result);
                // The (int) casts pick List.remove(int index). Without them, an Integer argument
                // would call remove(Object) and match by equality instead of position.
                uploadedPaths.remove((int) result);
                uploadedNames.remove((int)result);
                // Lowering all three counters by one keeps them equal to the list sizes. For
                // example, removing index 1 of three finished items leaves two items with every
                // counter at 2, so the next batch's baseIndex is 2.
                fetchIndex--;
                uploadIndex--;
                submitIndex--;

                previewAdapter.removeItem((int) result);
                // With one item left, the list is rebuilt by detaching and reattaching the adapter
                // and layout manager. Otherwise only the removed row is animated out.
                if(pickedMedia.size()==1){
                    previewAdapter.notifyItemRemoved(result);
                    previewList.setAdapter(null);
                    previewList.setLayoutManager(null);
                    previewList.setLayoutManager(layoutManager);
                    previewList.setAdapter(previewAdapter);
                    previewAdapter.notifyDataSetChanged();
                }else{
                    previewAdapter.notifyItemRemoved(result);
                }

                updateCameraButton();
            }
        });
        // Tapping a preview opens the full-screen viewer at that item's position.
        previewAdapter.setClickListener(new IndexedResultCallback<MediaPreviewModel>() {
            @Override
            public void onResult(MediaPreviewModel result, int index) {
                showImagePreview(pickedMedia, index);
            }
        });

        // Kept in a field so the removal handler and applyUploadedNames can reattach the same
        // manager when they rebuild the list.
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        previewList.setLayoutManager(layoutManager);
        previewList.setAdapter(previewAdapter);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePicker();
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks each empty field with a red alert hint. A hint only shows while its label
                // or input has no text.
                if (!formValid) {
                    if(nameInput.getText().length() == 0){
                        nameLabel.setHint(getResources().getString(R.string.fill_hint_alert));
                        nameLabel.setHintTextColor(ContextCompat.getColor(HelpShiftActivity.this, R.color.red_preview));
                    }

                    if(emailInput.getText().length() == 0){
                        emailLabel.setHint(getResources().getString(R.string.fill_hint_alert));
                        emailLabel.setHintTextColor(ContextCompat.getColor(HelpShiftActivity.this, R.color.red_preview));
                    }

                    if(phoneInput.getText().length() == 0){
                        phoneLabel.setHint(getResources().getString(R.string.fill_hint_alert));
                        phoneLabel.setHintTextColor(ContextCompat.getColor(HelpShiftActivity.this, R.color.red_preview));
                    }

                    if(subjectInput.getText().length() == 0){
                        subjectLabel.setHint(getResources().getString(R.string.fill_hint_alert));
                        subjectLabel.setHintTextColor(ContextCompat.getColor(HelpShiftActivity.this, R.color.red_preview));
                    }

                    if(messageInput.getText().length() == 0){
                        messageInput.setHint(getResources().getString(R.string.fill_hint_alert));
                        messageInput.setHintTextColor(ContextCompat.getColor(HelpShiftActivity.this, R.color.red_preview));
                    }

                } else {
                    // Checks the email against Android's built-in address pattern before opening
                    // the preview.
                    if(isValidEmail(emailInput.getText().toString())) {

                        HelpShiftPreviewFragment fragment = new HelpShiftPreviewFragment();
                        fragment.setUserInput(messageInput.getText().toString());

                        // Sets each attachment's URL from uploadedNames by index. This needs one
                        // uploaded name per picked item, which holds once every batch has
                        // finished.
                        selectedMedia = pickedMedia;
                        for(int i=0;i<selectedMedia.size();i++){
                            selectedMedia.get(i).setUrl(uploadedNames.get(i));
                        }
                        fragment.setAttachments(selectedMedia);

                        fragment.show(getSupportFragmentManager(), HelpShiftPreviewFragment.class.getName());
                    }else{
                        Toast.makeText(HelpShiftActivity.this, getResources().getString(R.string.wrong_email_format), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        // Sets the camera button's first state from the current attachment count.
        updateCameraButton();
    }

    /**
     * With fewer than three attachments the button is enabled at full opacity; at three it is
     * disabled and dimmed to 30%.
     */
    private void updateCameraButton() {
        if(pickedMedia.size() < MAX_MEDIA_COUNT){
            cameraButton.setEnabled(true);
            cameraButton.setAlpha(1f);
        }else{
            cameraButton.setEnabled(false);
            cameraButton.setAlpha(0.3f);
        }
    }

    /**
     * Patterns.EMAIL_ADDRESS must match the whole string; matches() rejects a valid address that
     * has extra characters around it.
     */
    private boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    protected void openImagePicker() {
        // Asks the picker for only as many images as there are free slots. For example, one
        // attachment leaves a limit of 2.
        int slots = remainingSlots(MediaType.IMAGE);
        if (slots > 0) {
            ImagePickerHelper.pickImages(HelpShiftActivity.this, slots, HelpShiftActivity.this);
        } else {
            enforceMediaLimit(MediaType.IMAGE);
        }
    }

    private void enforceMediaLimit(MediaType type) {
        if (pickedMedia.size() != MAX_MEDIA_COUNT) {
            switch (type) {
                default:
                    break;
            }
        }
    }

    /**
     * For video or audio, returns 1 when the list is below the cap and holds no item of that type,
     * and 0 otherwise. For images, returns the number of free slots. Other types get 0.
     */
    private int remainingSlots(MediaType type) {
        boolean valid = true;
        switch (type) {
            case VIDEO:
                valid = pickedMedia.size() < MAX_MEDIA_COUNT;
                if (valid) {
                    for (MediaPreviewModel model : pickedMedia) {
                        if (model.getType() == MediaType.VIDEO) {
                            valid = false;
                            break;
                        }
                    }
                }
                return valid ? 1 : 0;
            case AUDIO:
                valid = pickedMedia.size() < MAX_MEDIA_COUNT;
                if (valid) {
                    for (MediaPreviewModel model : pickedMedia) {
                        if (model.getType() == MediaType.AUDIO) {
                            valid = false;
                            break;
                        }
                    }
                }
                return valid ? 1 : 0;
            case IMAGE:
                return MAX_MEDIA_COUNT - pickedMedia.size();
        }
        return 0;
    }

    private void openMedia(MediaPreviewModel model) {
        switch (model.getType()) {
            case VIDEO:
                break;
            case IMAGE:
                openImage(model);
                break;
            case AUDIO:
                break;
        }
    }

    /**
     * Opens the item's URL with any app that handles an image MIME type. After upload, that URL is
     * the stripped upload address rather than the local path.
     */
    private void openImage(MediaPreviewModel model) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(model.getUrl()), "image/*");
        StrictMode.VmPolicy policy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(policy);
        startActivity(intent);
    }


    /**
     * Starts the upload chain for new items. The parameter hides the field of the same name but
     * refers to the same list.
     */
    public void onMediaListChanged(List<MediaPreviewModel> pickedMedia) {
        totalCount = pickedMedia.size();
        baseIndex = submitIndex;
        // Drops target URLs left after baseIndex by an earlier failed batch. Items from a failed
        // batch stay in pickedMedia, so the new batch fetches targets for them again.
        uploadedPaths.subList(baseIndex, uploadedPaths.size()).clear();
        uploadNextImage();
    }

    protected void reopenImagePicker() {
        // Unlike openImagePicker, passes the slot count to the picker with no check for zero.
        ImagePickerHelper.pickImages(HelpShiftActivity.this, remainingSlots(MediaType.IMAGE), HelpShiftActivity.this);
    }

    @Override
    protected void restoreCore() {

    }

    /**
     * Converts each returned URI to a file path with FileUtils.getPath and appends it as an IMAGE
     * item. The new items then start the upload chain through onMediaListChanged.
     */
    @Override
    public void onImagesSelected(List<Uri> images) {
        List<MediaPreviewModel> m = new ArrayList<>();

        for (Uri u : images) {
            String imagePath = FileUtils.getPath(this, u);
            MediaPreviewModel model = new MediaPreviewModel();
            model.setUrl(imagePath);
            model.setType(MediaType.IMAGE);
            m.add(model);
        }

        pickedMedia.addAll(m);
        totalCount = pickedMedia.size();
        onMediaListChanged(pickedMedia);
    }

    @Override
    public void onFilesSelected(List<Uri> videos) {

    }

    @Override
    public void onSelectionCleared(List<Uri> audios) {

    }


    /**
     * Fetches one upload target per call and calls itself until fetchIndex reaches totalCount. For
     * example, with baseIndex 1 and totalCount 3 it runs twice, then hands off to uploadImages.
     */
    private void uploadNextImage() {

        loadingDialog.show();

        AuthenticatedRestRequest<ConfigResponse> request = createUploadRequest();

        spiceManager.execute(request, new RequestListener<ConfigResponse>() {
            @Override
            public void onRequestSuccess(ConfigResponse configResponse) {
                onConfigReceived(configResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                // Only fetchIndex is rewound here, because the later stages have not started for
                // this batch.
                fetchIndex = baseIndex;
                loadingDialog.dismiss();
            }

            public void onConfigReceived(ConfigResponse configResponse) {

                // Appended in fetch order, so target i belongs to pickedMedia item i.
                uploadedPaths.add(configResponse.getData().getValue());
                fetchIndex++;


                if (fetchIndex < totalCount) {
                    uploadNextImage();
                } else {
                    uploadImages();
                }
            }
        });
    }

    /**
     * PUTs the file at pickedMedia[uploadIndex] to its matching target URL. Each success triggers
     * the next upload until uploadIndex reaches totalCount, then submission begins.
     */
    public void uploadImages() {


        // The model's URL is still the local file path here; it is replaced only after the whole
        // batch is submitted.
        File imageFile = new File(pickedMedia.get(uploadIndex).getUrl());

        RequestBody requestBody = RequestBody.create(
                okhttp3.MediaType.parse(""),
                imageFile
        );

        Request request = new Request.Builder()
                .put(requestBody)
                .url(uploadedPaths.get(uploadIndex))
                .build();

        // enqueue runs the call on an OkHttp thread, so both callbacks post their state changes to
        // the main looper before touching counters or the dialog.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Rewinds both counters that may have moved in this batch, so the next batch
                // starts again from the first item not yet finished.
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        fetchIndex = baseIndex;
                        uploadIndex = baseIndex;
                        loadingDialog.dismiss();
                    }
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // Only a successful response advances the chain. Any other status rewinds the
                // batch as a failure does.
                final boolean ok = response.isSuccessful();
                final int code = response.code();
                response.close();
                if (!ok) {
                    onFailure(call, new IOException("Unexpected code " + code));
                } else {

                    // Moving to the next upload or to submission on the main thread keeps the
                    // counters and spiceManager calls on the UI thread.
                    new Handler(getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            uploadIndex++;

                            if (uploadIndex < totalCount) {
                                uploadImages();
                            } else {
                                submitUploadedImages();
                            }
                        }
                    });

                }
            }
        });
    }

    /**
     * Submits the target at submitIndex and calls itself for each later one. After the last one,
     * it builds this batch's names and updates the list.
     */
    private void submitUploadedImages() {
        AuthenticatedRestRequest<UrlResponse> request = createSubmitRequest(uploadedPaths.get(submitIndex));

        spiceManager.execute(request, new RequestListener<UrlResponse>() {
            @Override
            public void onRequestSuccess(UrlResponse urlResponse) {
                onUrlReceived(urlResponse);
            }

            @Override
            public void onRequestFailure(SpiceException spiceException) {
                fetchIndex = baseIndex;
                uploadIndex = baseIndex;
                submitIndex = baseIndex;
                loadingDialog.dismiss();
            }


            public void onUrlReceived(UrlResponse urlResponse) {

                // A response whose success flag is false rewinds all three counters, the same as a
                // request failure.
                if (urlResponse.getData().getSuccess()) {

                    submitIndex++;

                    if (submitIndex < totalCount) {
                        submitUploadedImages();
                    } else {
                        // Starts at baseIndex so only this batch's targets are appended, keeping
                        // uploadedNames in step with pickedMedia. A target such as x/a.jpg?k=v is
                        // stored as x/a.jpg.
                        for (int i = baseIndex; i < uploadedPaths.size(); i++) {
                            // Keep the URL without its query string
                            String uploadedName = uploadedPaths.get(i).split("\\?")[0];
                            uploadedNames.add(uploadedName);
                        }


                        applyUploadedNames();
                    }

                } else {
                    fetchIndex = baseIndex;
                    uploadIndex = baseIndex;
                    submitIndex = baseIndex;
                    loadingDialog.dismiss();
                }
            }
        });
    }

    /**
     * Replaces every item's local path with its uploaded name, then shows the updated items. This
     * needs uploadedNames to be at least as long as pickedMedia.
     */
    private void applyUploadedNames() {
        for (int i = 0; i < pickedMedia.size(); i++) {
            pickedMedia.get(i).setUrl((uploadedNames.get(i)));
        }

        previewAdapter.setItems(pickedMedia);

        // Detaching and reattaching the layout manager and adapter makes the RecyclerView rebuild
        // every row from the new items.
        previewList.setAdapter(null);
        previewList.setLayoutManager(null);
        previewList.setLayoutManager(layoutManager);
        previewList.setAdapter(previewAdapter);

        previewAdapter.notifyDataSetChanged();

        loadingDialog.dismiss();
        updateCameraButton();
    }




    /**
     * Forwarded so ImagePickerHelper can go on with a pick that was waiting for a permission
     * grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImagePickerHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Forwarded so ImagePickerHelper can read the picker's result and pass it back through
     * onImagesSelected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ImagePickerHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the upload-target endpoint from the report service base URL, the storage folder name
     * and the signed-in user's id. It needs a session with a user profile.
     */
    public AuthenticatedRestRequest<ConfigResponse> createUploadRequest() {

        String url = (ServiceUrls.getReportProblemServiceUrl()
                .concat("/support/app/") + StorageManager.folderName)
                .concat("/user/" + UserManager.getInstance().getSession().getUser().getProfile().getUserId()
                        + "/report/image/uploadTarget");

        return new ConfigRequest(url);
    }

    /**
     * Builds the submit endpoint under the same service and folder and sends the given target URL
     * to it.
     */
    public AuthenticatedRestRequest<UrlResponse> createSubmitRequest(String uri) {

        String url = (ServiceUrls.getReportProblemServiceUrl()
                .concat("/support/app/") + StorageManager.folderName)
                .concat("/image/submit");

        return new ResolveUrlRequest(url, uri);
    }

    /**
     * Each getter reads the input's current text, so it returns whatever is typed even when the
     * field is hidden behind its label.
     */
    public String getName(){
        return nameInput.getText().toString();
    }
    public String getEmail(){
        return emailInput.getText().toString();
    }
    public String getPhone(){
        return phoneInput.getText().toString();
    }
    public String getSubject(){
        return subjectInput.getText().toString();
    }
    public String getMessage(){
        return messageInput.getText().toString();
    }
    public int getMediaCount(){
        return pickedMedia.size();
    }


    /**
     * Returns null until the post button has opened the preview once.
     */
    public ArrayList<MediaPreviewModel> getSelectedMedia() {
        return selectedMedia;
    }

    /**
     * Gathers the URLs of image attachments in order on a new thread, then opens the full-screen
     * viewer on the main thread. The position comes from pickedMedia, so it points to the right
     * image only when every earlier item is an image, as it is for items added by
     * onImagesSelected.
     */
    private void showImagePreview(final List<MediaPreviewModel> allAttachments, final int position) {
        Observable.fromIterable(allAttachments).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).filter(new Predicate<MediaPreviewModel>() {
            @Override
            public boolean test(MediaPreviewModel model) throws Exception {
                return model.getType() == MediaType.IMAGE;
            }
        }).map(new Function<MediaPreviewModel, String>() {
            @Override
            public String apply(MediaPreviewModel model) throws Exception {
                return model.getUrl();
            }
        }).toList().subscribe(new Consumer<List<String>>() {
            @Override
            public void accept(List<String> images) throws Exception {
                View overlayView = View.inflate(HelpShiftActivity.this, R.layout.view_image_overlay, null);
                indicatorContainer = (LinearLayout) overlayView.findViewById(R.id.image_indicator);

                // Set to position before the dots are built, so the next selectIndicator call
                // clears and sets the same valid index.
                selectedIndex = position;
                setupIndicators(images.size());
                selectIndicator(position);

                List<String> newImageList = new ArrayList<>();
                newImageList.addAll(images);

                // Copied into a new list before being passed to the viewer, which then keeps the
                // dots in step with the current image through the change listener.
                new ImageViewer.Builder<>(HelpShiftActivity.this, newImageList)
                        .setStartPosition(position)
                        .setImageChangeListener(new ImageViewer.OnImageChangeListener() {
                            @Override
                            public void onImageChange(final int position) {
                                selectIndicator(position);
                            }
                        })
                        .setOverlayView(overlayView)
                        .show();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable exception) throws Exception {

            }
        });
    }

    /**
     * Clears old dots and builds one for each image, sized and padded from dimension resources.
     */
    private void setupIndicators(int count) {
        indicatorContainer.removeAllViews();
        indicators.clear();

        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(this);
            int dimension = (int) getResources().getDimension(R.dimen.indicator_promo_size);
            imageView.setLayoutParams(new RelativeLayout.LayoutParams(dimension, dimension));
            int padding = (int) getResources().getDimension(R.dimen.indicator_promo_padding);
            imageView.setPadding(padding, padding, padding, padding);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.drawable.anna_dw_circle);
            indicatorContainer.addView(imageView);
            indicators.add(imageView);
        }
    }

    /**
     * Deselects the previous dot and selects the new one. Both indexes must be less than the
     * number of dots built by setupIndicators.
     */
    private void selectIndicator(int position) {
        indicators.get(selectedIndex).setSelected(false);
        indicators.get(position).setSelected(true);
        selectedIndex = position;
    }

    public TextView getSubjectInput() {
        return subjectInput;
    }
}
