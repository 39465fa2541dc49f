/*
 * Plays a course as a sequence of video chapters. The chapter list comes from the fragment
 * arguments, and each chapter plays either from its own streaming URL or from URLs fetched by a
 * RoboSpice request, with the spinner's quality choosing among the fetched HLS URLs. The playback
 * callbacks built in createPlayerListener drive the screen: onPrepared wires the seek bar, starts
 * a once-a-second progress loop on uiHandler and refreshes the nav buttons, title and controls,
 * and onCompleted moves on to the next chapter. Controls fade in and out, and hideHandler hides
 * them after a delay when auto-hide is requested. currentIndex is the shared cursor read by
 * navigation, outline results, titles and analytics.
 */
package melnevex.lib.v3.skilllane;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppResources;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneChapterStreamingUrlInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneChapterStreamingUrlResult;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.audio.player.PlaybackListener;
import melnevex.lib.audio.player.TimeFormatter;
import melnevex.lib.v3.skilllane.model.CourseItem;
import melnevex.lib.v3.storage.AppSettings;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.nineoldandroids.animation.Animator;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Builds on the audio player base, which supplies getPlayerControl, playUrl, preparePlayer,
 * releasePlayer, currentMedia and playerController used below.
 */
public class SkillLanePlayerFragment extends AudioPlayerFragment {
    private TextView outlineButton;
    private ImageView playPauseButton;
    private ImageView centerIcon;
    private ImageView forwardButton;
    private ImageView rewindButton;
    private ImageView nextButton;
    private ImageView prevButton;
    private TextView currentTimeText;
    private TextView durationText;
    private TextView chapterNameText;
    private SeekBar seekBar;
    private View controlsContainer;

    private ArrayList<CourseItem> chapters;
    /**
     * True while the course outline activity is being opened, so pausePlayback and resumePlayback
     * background the player instead of pausing or starting it; resumePlayback clears it.
     */
    private boolean openingOutline;

    /**
     * Fade length for the controls in milliseconds.
     */
    private final int fadeDuration = 400;
    /**
     * Controls hide 5,000 ms after the most recent showControls(true).
     */
    private final int autoHideDelay = 5000;
    /**
     * Each rewind or forward tap moves 30,000 ms, so 45,000 rewinds to 15,000.
     */
    private final int seekStep = 30000;
    /**
     * Runs progressUpdater; it is created lazily in setupViews and bound to the thread's looper at
     * creation.
     */
    private Handler uiHandler;
    private Handler hideHandler;
    /**
     * Set only while a delayed hide is queued; hideControlsRunnable checks it before hiding.
     */
    private boolean autoHidePending;
    /**
     * Recorded in pausePlayback and read in resumePlayback to decide whether to restart playback.
     */
    private boolean wasPlayingBeforePause;
    /**
     * Matched in onActivityResult to recognise the outline activity's reply.
     */
    private final int courseOutlineRequestCode = 88;

    private View closeButton;
    private ProgressBar loadingBar;
    private View volumeButton;

    private Spinner qualitySpinner;

    private String contentTitle;
    private View controlsView;
    private TimeFormatter timeFormatter;
    /**
     * Defaults to 0, so playback starts on the first chapter unless setCurrentIndex is called
     * first.
     */
    private int currentIndex;
    private int orientation;
    private boolean isLandscape;

    public SkillLanePlayerFragment() {
        // Makes pausePlayback keep the player and pause or background it instead of releasing it.
        keepPlayerOnPause = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // uiHandler stays null if setupViews never ran; the catch absorbs that case.
            uiHandler.removeCallbacks(progressUpdater);
        } catch (Exception e) {
        }
    }

    /**
     * Stores the list under the same key the outline Intent uses; its elements must be
     * serializable when the bundle is parceled.
     */
    public static SkillLanePlayerFragment newInstance(ArrayList<CourseItem> items) {
        SkillLanePlayerFragment fragment = new SkillLanePlayerFragment();
        Bundle args = new Bundle();
        args.putSerializable("COURSE_OUTLINE_DATA_KEY", items);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This empty list is kept only if reading the arguments throws, for example when there are
        // no arguments; a missing key sets chapters to null, which setupViews treats like an empty
        // list.
        if (chapters == null) {
            chapters = new ArrayList<CourseItem>();
        }
        try {
            chapters = (ArrayList<CourseItem>) getArguments().getSerializable("COURSE_OUTLINE_DATA_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return AppResources.Layout2.fragment_skilllane_player;
    }

    @Override
    protected void bindViews() {
        super.bindViews();
        // getView is null before the view is created, in which case every field stays unbound.
        if (null != getView()) {
            playPauseButton = (ImageView) getView().findViewById(AppResources.Id.play_pause_button);
            centerIcon = (ImageView) getView().findViewById(AppResources.Id.center_icon);
            currentTimeText = (TextView) getView().findViewById(AppResources.Id.current_time_text);
            durationText = (TextView) getView().findViewById(AppResources.Id.duration_text);
            seekBar = (SeekBar) getView().findViewById(AppResources.Id.seek_bar);
            controlsView = getView().findViewById(AppResources.Id.controls_view);
            controlsContainer = getView().findViewById(AppResources.Id.controls_container);
            rewindButton = (ImageView) getView().findViewById(AppResources.Id.rewind_button);
            forwardButton = (ImageView) getView().findViewById(AppResources.Id.forward_button);
            outlineButton = (TextView) getView().findViewById(AppResources.Id.outline_button);
            prevButton = (ImageView) getView().findViewById(AppResources.Id.prev_button);
            nextButton = (ImageView) getView().findViewById(AppResources.Id.next_button);
            chapterNameText = (TextView) getView().findViewById(AppResources.Id.chapter_name_text);
            volumeButton = getView().findViewById(AppResources.Id.volume_button);
            loadingBar = (ProgressBar) getView().findViewById(AppResources.Id.loading_bar);
            qualitySpinner = (Spinner) getView().findViewById(AppResources.Id.quality_spinner);
            closeButton = getView().findViewById(AppResources.Id.close_button);
        }
    }

    @Override
    protected View getControlsView() {
        return controlsContainer;
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Seeds orientation from the base class; onConfigurationChanged keeps it current
        // afterwards.
        orientation = getScreenOrientation();

        if (uiHandler == null) {
            uiHandler = new Handler();
        }

        if (timeFormatter == null) {
            timeFormatter = new TimeFormatter();
        }


        // setupViews dereferences the views stored by bindViews, so bindViews must already have
        // run.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getPlayerControl().isPlaying()) {
                    SkillLanePlayerFragment.this.pause();
                    // updatePlayPauseIcon rereads isPlaying, so in both branches the icon shows
                    // the state after the toggle.
                    SkillLanePlayerFragment.this.updatePlayPauseIcon(true);
                } else {
                    SkillLanePlayerFragment.this.play();
                    SkillLanePlayerFragment.this.updatePlayPauseIcon(true);
                }
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = SkillLanePlayerFragment.this.getPlayerControl().getCurrentPosition();
                // There is no clamping here; at 10,000 ms the value passed on is -20,000.
                SkillLanePlayerFragment.this.seekTo(currentPosition - SkillLanePlayerFragment.this.seekStep);
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = SkillLanePlayerFragment.this.getPlayerControl().getCurrentPosition();
                // The target is not checked against the duration; the player receives it as
                // computed.
                SkillLanePlayerFragment.this.seekTo(currentPosition + SkillLanePlayerFragment.this.seekStep);
            }
        });


        // Without chapters the outline button is hidden and prev and next are greyed and
        // unclickable with no click listeners attached.
        if (chapters == null || chapters.isEmpty()) {
            outlineButton.setVisibility(View.GONE);
            SkillLanePlayerFragment.this.setPrevButtonEnabled(false, false);
            SkillLanePlayerFragment.this.setNextButtonEnabled(false, false);
        } else {
            outlineButton.setVisibility(View.VISIBLE);
            outlineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Set before startActivityForResult so the pause that follows backgrounds the
                    // player instead of pausing it.
                    openingOutline = true;
                    // Keeps the controls up without a hide timer while the outline is open;
                    // onActivityResult shows them again with auto-hide.
                    SkillLanePlayerFragment.this.showControls(false);
                    Intent intent = new Intent(SkillLanePlayerFragment.this.getActivity(), SkillLaneCourseOutline.class);
                    intent.putExtra("COURSE_OUTLINE_DATA_KEY", chapters);
                    intent.putExtra("COURSE_OUTLINE_PLAYING_POSITION_KEY", currentIndex);
                    startActivityForResult(intent, courseOutlineRequestCode);
                }
            });

            // Click listeners for prev and next are attached only here; later updateNavButtons
            // calls only change tint and clickability. Both start enabled, even at index 0, until
            // updateNavButtons runs in playChapter or onPrepared.
            SkillLanePlayerFragment.this.setPrevButtonEnabled(true, true);
            SkillLanePlayerFragment.this.setNextButtonEnabled(true, true);

        }

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SkillLanePlayerFragment.this.toggleVolume();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SkillLanePlayerFragment.this.getActivity().finish();
            }
        });

        // Loading stays visible until loadSelectedQuality or onPrepared hides it, and
        // showControls(true) starts the first hide timer.
        setupQualitySpinner();
        setChapterTitle();
        setLoadingVisible(true);
        showControls(true);
    }

    private void setupQualitySpinner() {
        //생성한 Array와 spinner Layout을 Adapter를 통해 binding 합니다.
        ArrayAdapter<CharSequence> adapter =
                ArrayAdapter.createFromResource(getActivity(), AppResources.ArrayIds.video_quality_options, android.R.layout.simple_spinner_item);

        //display 될때 적용할 Layout을 설정합니다.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        //adapter를 spinner에 적용합니다.
        qualitySpinner.setAdapter(adapter);
        // The listener is detached while the stored quality is applied and attached again
        // afterwards.
        qualitySpinner.setOnItemSelectedListener(null);
        qualitySpinner.setSelection(selectedQuality);
        // Touching the spinner keeps the controls shown with no hide timer while the dropdown is
        // in use; returning false lets the spinner handle the touch as usual.
        qualitySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showControls(false);
                return false;
            }
        });
        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 is the row showing the selected item, tinted white.
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextColor(Color.WHITE);
                }

                showControls(true);
                // The spinner position is stored as is and compared with the quality constants, 0
                // for auto through 3 for 480.
                selectedQuality = position;
                qualitySpinner.setSelection(selectedQuality);
                // Restarts the current chapter at the new quality with autoplay, reusing
                // streamingUrlInfo when it is already loaded.
                loadSelectedQuality(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                showControls(true);
            }
        });
    }

    private void setChapterTitle() {
        // With no chapters getCurrentChapter would throw, so the title is left as it is.
        if (chapters == null || chapters.isEmpty()) {
            return;
        }
        chapterNameText.setText("" + getCurrentChapter().getName());
    }

    /**
     * Enabled clears the grey tint and makes the button clickable, attaching the next-chapter
     * listener only when isNeedAction is true; disabled tints grey and blocks clicks.
     */
    private void setNextButtonEnabled(boolean isEnabled, boolean isNeedAction) {
        if (isEnabled) {
            nextButton.clearColorFilter();
            nextButton.setClickable(true);
            if (isNeedAction) {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SkillLanePlayerFragment.this.playNextChapter();
                    }
                });
            }
        } else {
            nextButton.setColorFilter(Color.GRAY);
            nextButton.setClickable(false);
        }
    }

    /**
     * Same rules as setNextButtonEnabled, for the previous-chapter button.
     */
    private void setPrevButtonEnabled(boolean isEnabled, boolean isNeedAction) {
        if (isEnabled) {
            prevButton.clearColorFilter();
            prevButton.setClickable(true);
            if (isNeedAction) {
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SkillLanePlayerFragment.this.playPreviousChapter();
                    }
                });
            }
        } else {
            prevButton.setColorFilter(Color.GRAY);
            prevButton.setClickable(false);
        }
    }


    public void playNextChapter() {
        int currentIndex = getCurrentIndex();
        int chapterSize = chapters.size();
        // Clamped to the last index: with 5 chapters, index 2 gives 3 and index 4 gives 4, which
        // reloads the last chapter.
        int nextIndex = currentIndex + 1 > chapterSize - 1 ? chapterSize - 1 : currentIndex + 1;
        playChapter(nextIndex);
    }

    public void playPreviousChapter() {
        int currentIndex = getCurrentIndex();
        // Clamped at 0, so pressing previous on the first chapter reloads it.
        int nextIndex = currentIndex - 1 < 0 ? 0 : currentIndex - 1;
        playChapter(nextIndex);
    }

    /**
     * The index is set first so updateNavButtons and getCurrentChapter read the new value; the
     * chapter loads with autoPlay false and no bounds check on index.
     */
    public void playChapter(int index) {
        setCurrentIndex(index);
        updateNavButtons();
        loadChapter(getCurrentChapter(), false);
    }

    private CourseItem getCurrentChapter() {
        // Callers rely on a non-empty list and an index inside it; otherwise get throws.
        return chapters.get(getCurrentIndex());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Controls come back with auto-hide for every result, including a cancelled outline.
        showControls(true);
        if (courseOutlineRequestCode == requestCode && Activity.RESULT_OK == resultCode) {
            try {
                // A missing extra selects chapter 0; a null data Intent throws and the catch
                // ignores it.
                playChapter(data.getIntExtra("COURSE_OUTLINE_INDEX_RESULT_KEY", 0));
            } catch (Exception e) {
            }
        }
    }

    private void loadChapter(CourseItem chapter, final boolean autoPlay) {
        setLoadingVisible(true);
        // Cleared so a later loadSelectedQuality for this chapter fetches new URLs instead of
        // reusing the previous chapter's.
        streamingUrlInfo = null;
        final String url = chapter.getStreamingUrl();
        // A chapter's own URL wins, and streamingUrlInfo then stays null, so a quality change
        // returns here and replays the same URL.
        if (!TextUtils.isEmpty(url)) {
            playUrl(url, autoPlay);
        } else {
            // Integer.parseInt throws NumberFormatException on a non-numeric chapter id before any
            // request is sent.
            SpringAndroidSpiceRequest<SkillLaneChapterStreamingUrlResult> requestStreamingUrel =
                    UserManager.getInstance().getApi().getLibraryApi().requestSkillLaneStreamingUrl(StorageManager.folderName, chapter.getVideoId(), Integer.parseInt(chapter.getId()), UserManager.getInstance().getSession().getUser().getToken().getUserId());
            // The request runs asynchronously; RoboSpice delivers these callbacks on the main
            // thread.
            AppConfig.getInstance().getRequestManager().getSpiceManager().execute(requestStreamingUrel, new RequestListener<SkillLaneChapterStreamingUrlResult>() {
                @Override
                public void onRequestSuccess(SkillLaneChapterStreamingUrlResult skillLaneChapterStreamingUrlResult) {
                    handleResult(skillLaneChapterStreamingUrlResult);
                }

                @Override
                public void onRequestFailure(SpiceException spiceException) {
                    // Skips the toast once the fragment has no activity or the activity is
                    // finishing.
                    if (getActivity() == null || getActivity().isFinishing()) {
                        return;
                    }
                    try {
                        Toast.makeText(SkillLanePlayerFragment.this.getActivity(), "Empty link url", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                    }
                }

                public void handleResult(SkillLaneChapterStreamingUrlResult skillLaneChapterStreamingUrlResult) {
                    // On an empty result the loading bar stays visible and nothing plays.
                    if (skillLaneChapterStreamingUrlResult == null || skillLaneChapterStreamingUrlResult.getData() == null) {
                        Toast.makeText(SkillLanePlayerFragment.this.getActivity(), "Empty link url", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Stores the URLs before loadSelectedQuality, which would otherwise call
                    // loadChapter again.
                    streamingUrlInfo = skillLaneChapterStreamingUrlResult.getData();
                    resetProgressViews();
                    loadSelectedQuality(autoPlay);
                }
            });
        }
    }

    private void loadSelectedQuality(boolean autoPlay) {
        if (streamingUrlInfo != null) {
            String url = "";
            // Auto matches no branch, so url stays empty and the first available URL is used; 720
            // falls back the same way when the server sends no 720 URL.
            if (selectedQuality == quality1080) {
                url = streamingUrlInfo.getHls_streaming_url_1080();
            } else if (selectedQuality == quality720) {
                url = streamingUrlInfo.getHls_streaming_url_720();
            } else if (selectedQuality == quality480) {
                url = streamingUrlInfo.getHls_streaming_url_480();
            }
            url = TextUtils.isEmpty(url) ? streamingUrlInfo.getFirstAvailableUrl() : url;
            // Loading is hidden before playback; onBufferingStart shows it again while the stream
            // buffers.
            setLoadingVisible(false);
            playUrl(url, autoPlay);
        } else {
            // With no URLs yet this fetches them, and handleResult calls back here after setting
            // streamingUrlInfo, so the call does not repeat.
            loadChapter(getCurrentChapter(), autoPlay);
        }
    }

    private void setLayoutChanged() {
    }

    private void play() {
        // The isPlaying guards let onStarted and onPaused call play and pause without repeating a
        // command already in effect.
        if (!getPlayerControl().isPlaying()) {
            getPlayerControl().start();
        }
    }

    private void pause() {
        if (getPlayerControl().isPlaying()) {
            getPlayerControl().pause();
        }
    }

    private void seekTo(int millis) {
        getPlayerControl().seekTo(millis);
    }

    /**
     * Sets both the button and the centre icon from the live player state; the centre animation
     * runs only on user toggles.
     */
    private void updatePlayPauseIcon(boolean showAnimation) {
        if (getPlayerControl().isPlaying()) {
            playPauseButton.setImageResource(AppResources.DrawableIds.player_button_playing);
            centerIcon.setImageResource(AppResources.DrawableIds.player_center_playing);
        } else {
            playPauseButton.setImageResource(AppResources.DrawableIds.player_button_paused);
            centerIcon.setImageResource(AppResources.DrawableIds.player_center_paused);
        }

        if (showAnimation) {
            showPlayIconAnimation();
        }
    }


    @Override
    protected void onShowControls() {
        super.onShowControls();
        // Toggles: hidden controls appear with auto-hide, visible ones fade out.
        if (!isControlsVisible()) {
            showControls(true);
        } else {
            hideControls();
        }
    }

    @Override
    protected void showControls(boolean autoHide) {
        // The fade-in runs only from a hidden state, and the view becomes visible as the animation
        // starts so the fade can be seen.
        if (controlsView.getVisibility() != View.VISIBLE) {
            YoYo.with(Techniques.FadeIn).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    controlsView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            }).duration(fadeDuration).playOn(controlsView);
        }

        if (hideHandler == null) {
            hideHandler = new Handler();
        }
        // Any queued hide is cancelled first, so each call restarts the timer: calls at 0 s and 3
        // s hide the controls at 8 s.
        hideHandler.removeCallbacks(hideControlsRunnable);
        autoHidePending = false;

        // With autoHide false the controls stay until the next toggle or a later
        // showControls(true).
        if (autoHide) {
            hideHandler.postDelayed(hideControlsRunnable, autoHideDelay);
            autoHidePending = true;
        }
    }

    @Override
    protected void hideControls() {
        // The view is set GONE only when the fade ends, so the fade stays visible; autoHidePending
        // is left as it is.
        if (controlsView.getVisibility() != View.GONE) {
            YoYo.with(Techniques.FadeOut).withListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    controlsView.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }
            }).duration(fadeDuration).playOn(controlsView);
        }
    }

    private boolean isControlsVisible() {
        // Binds views on demand if this runs before controlsView has been found.
        if (controlsView == null) {
            bindViews();
        }
        return controlsView.getVisibility() == View.VISIBLE;
    }



    /* BEGIN OF ORIENTATION RELATED */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        orientation = newConfig.orientation;
        // isLandscape is what restoreOrientation reads.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        setLayoutChanged();
    }

    @Override
    protected void restoreOrientation() {
        super.restoreOrientation();
        // After the base restore, a landscape screen asks the host activity for portrait.
        if (isLandscape) {
            getActivity().setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
    }
    /* END OF ORIENTATION RELATED */

    /* BEGIN OF ALL RUNNABEL */
    private final int zoomDuration = 400;
    private final int iconFadeDuration = 250;

    // Hides the controls once the auto-hide delay has passed
    private Runnable hideControlsRunnable = new Runnable() {
        @Override
        public void run() {
            // Skipped when a showControls call since posting has cleared the flag.
            if (autoHidePending) {
                hideControls();
            }
        }
    };


    /**
     * The centre icon zooms in for 400 ms, then fades out for 250 ms and is set GONE, about 650 ms
     * in all.
     */
    private void showPlayIconAnimation() {
        YoYo.with(Techniques.ZoomIn).duration(zoomDuration).withListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                centerIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                YoYo.with(Techniques.FadeOut).duration(iconFadeDuration).withListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        centerIcon.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                    }
                }).playOn(centerIcon);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }
        }).playOn(centerIcon);
    }

    /**
     * Reposts itself every 1,000 ms until removed, which happens when seek dragging starts and in
     * onDestroy.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            uiHandler.postDelayed(this, 1000);
        }
    };
    /* END OF ALL RUNNABEL */


    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }


    private void toggleVolume() {
        AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Sets the music stream to its current level with FLAG_SHOW_UI, so the volume stays the
        // same and the system volume panel appears.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_SHOW_UI);
    }

    private void setLoadingVisible(boolean isVisible) {
        // Null-guarded because setupViews calls it and binding may have found no view.
        if (loadingBar != null) {
            if (isVisible) {
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected PlaybackListener createPlayerListener() {
        return new PlaybackListener() {
            @Override
            public void onCompleted() {
                // onCompleted first shows the stopped icon, then updateAfterTrackEnd stops or
                // advances.
                updatePlayPauseIcon(false);
                updateAfterTrackEnd();
            }

            @Override
            public void onStarted() {
                // Mirrors player-side start and pause onto the fragment; the guards in play and
                // pause stop a loop of repeated commands.
                play();
            }

            @Override
            public void onPaused() {
                pause();
            }

            @Override
            public void onPrepared() {
                AppLog.Logger.log("SkillLane", "onPreparedTrack");
                AppLog.Logger.log("SkillLane", "wasPlaying : " + wasPlaying());
                AppLog.Logger.log("SkillLane", "ChapterName : " + getCurrentChapter().getName());

                // wasPlaying comes from the base; when it is false, the freshly prepared chapter
                // stays paused.
                if (!wasPlaying()) {
                    pause();
                }

                // A new seek listener replaces the previous one on each prepare.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        try {
                            long position = seekBar.getProgress();
                            // Position 0 leaves the label as it is; resetProgressViews is what
                            // writes 00:00.
                            if (position > 0) {
                                currentTimeText.setText(timeFormatter.formatDuration(position));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        SkillLanePlayerFragment.this.showControls(false);
                        // The progress loop stops during a drag so it does not move the thumb away
                        // from the user's finger.
                        uiHandler.removeCallbacks(progressUpdater);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        SkillLanePlayerFragment.this.showControls(true);
                        int position = seekBar.getProgress();
                        // The player seeks to the released position before the progress loop
                        // resumes, so the next tick reads the new position.
                        getPlayerControl().seekTo(position);
                        uiHandler.post(progressUpdater);
                    }
                });

                try {
                    // Removing before posting keeps exactly one progress loop running across
                    // repeated prepares.
                    uiHandler.removeCallbacks(progressUpdater);
                    uiHandler.post(progressUpdater);
                } catch (Exception ignore) {
                }
                SkillLanePlayerFragment.this.setLayoutChanged();
                // Nav buttons, icon and title are refreshed here because currentIndex may have
                // changed since the last prepare.
                SkillLanePlayerFragment.this.updateNavButtons();
                SkillLanePlayerFragment.this.updatePlayPauseIcon(false);
                SkillLanePlayerFragment.this.setChapterTitle();
                SkillLanePlayerFragment.this.setLoadingVisible(false);
                SkillLanePlayerFragment.this.showControls(true);
                AppLog.Logger.log("PON KRUB", SkillLanePlayerFragment.this.getCurrentChapter().getId());
                // The chapter index is passed as the analytics action value.
                SkillLanePlayerFragment.this.trackPlayback(getCurrentIndex());
            }

            @Override
            public void onLoaded() {
            }

            @Override
            public void onPlaybackError(int what, int extra, int percent) {
            }
        };
    }

    private void updateAfterTrackEnd() {
        // On the last chapter the controls stay visible with no auto-hide and nothing more plays.
        // Otherwise the next chapter loads. The ended player is still set to play until paused here;
        // the pause is reported back through onCompleted, which then shows the play icon.
        if (getCurrentIndex() >= chapters.size() - 1) {
            pause();
            showControls(false);
        } else {
            showControls(true);
            playNextChapter();
        }
    }

    private void updateNavButtons() {
        // Example with 3 chapters: index 0 disables prev only, index 2 disables next only, and
        // index 1 enables both.
        if (getCurrentIndex() == 0) {
            setPrevButtonEnabled(false, false);
        } else {
            setPrevButtonEnabled(true, false);
        }

        if (getCurrentIndex() >= chapters.size() - 1) {
            setNextButtonEnabled(false, false);
        } else {
            setNextButtonEnabled(true, false);
        }
    }

    private void updateProgress() {
        // Duration and position update the bar only when positive, since the player may report 0
        // before it is ready.
        int duration = getPlayerControl().getDuration();
        if (duration > 0) {
            seekBar.setMax(duration);
        }
        int currentPosition = getPlayerControl().getCurrentPosition();
        if (currentPosition > 0) {
            seekBar.setProgress(currentPosition);
        }

        int buffered = getPlayerControl().getBufferPercentage();
        // Buffered percent is scaled to milliseconds: 40% of 600,000 gives 240,000. The int
        // product stays in range while duration times 100 is below 2^31.
        seekBar.setSecondaryProgress(buffered * getPlayerControl().getDuration() / 100);
        updateTimeLabels();
    }

    private void resetProgressViews() {
        // A placeholder maximum of 100 holds until updateProgress sets the real duration.
        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        durationText.setText("00:00");
        currentTimeText.setText("00:00");
    }

    private void updateTimeLabels() {
        int duration = getPlayerControl().getDuration();
        // Non-positive values leave the labels unchanged.
        if (duration > 0) {
            durationText.setText(timeFormatter.formatDuration(duration));

        }

        int currentPosition = getPlayerControl().getCurrentPosition();
        if (currentPosition > 0) {
            currentTimeText.setText(timeFormatter.formatDuration(currentPosition));
        }
    }

    private final int qualityAuto = 0;
    private final int quality1080 = 1;
    private final int quality720 = 2;
    private final int quality480 = 3;
    /**
     * Starts on auto, which loadSelectedQuality resolves to the first available URL.
     */
    private int selectedQuality = qualityAuto;
    private melnevex.lib.ookbeeme.service.libraryapi.model.SkillLaneChapterStreamingUrlInfo streamingUrlInfo;



    /**
     * A value no action matches, so the first event is always sent.
     */
    private int lastAnalyticsValue = -9999;


    /////////////// Tracking
    private void trackPlayback(int action) {
        // When isAnalyticsEnabled is true the event goes to onTrackEvent; otherwise it is sent as
        // a screen view.
        if (isAnalyticsEnabled()) {
            onTrackEvent(action);
        } else {

            sendAnalyticsEvent(action);
        }
    }

    private boolean isAnalyticsEnabled() {
        // True when the configured folder name equals StorageManager.folderName, or when the
        // setting read by getCurrentApp(null, 2) is 0.
        boolean isTrackStat = AppConfig.getInstance().getFolderName().equals(StorageManager.folderName);
        boolean isPremiumUser = AppSettings.getCurrentApp(null, 2) == 0;
        return isTrackStat || isPremiumUser;
    }

    private void onTrackEvent(int action) {
    }

    private void sendAnalyticsEvent(int action) {
        // Consecutive events with the same value are dropped: reloading chapter 2 sends nothing,
        // while moving from 2 to 3 sends one.
        if (lastAnalyticsValue != action) {
            String videoId = getCurrentChapter().getVideoId();
            // Empty strings replace missing values so no null is set as a custom dimension.
            if (TextUtils.isEmpty(videoId)) {
                videoId = "";
            }
            if (TextUtils.isEmpty(contentTitle)) {
                contentTitle = "";
            }

            HitBuilders.ScreenViewBuilder hitBuilder = new HitBuilders.ScreenViewBuilder();
            // Custom dimensions 6, 8, 12 and 9 carry the type, video id, title and action, sent as
            // a "reader" screen view.
            hitBuilder.setCustomDimension(6, "video");
            hitBuilder.setCustomDimension(8, videoId);
            hitBuilder.setCustomDimension(12, contentTitle);
            hitBuilder.setCustomDimension(9, String.valueOf(action));
            ((AnalyticsApplication) AppConfig.getInstance().getApplication()).trackScreenView("reader", hitBuilder);
            lastAnalyticsValue = action;
        }
    }


    @Override
    protected void onBufferingStart() {
        super.onBufferingStart();
        // Shows loading during buffering; onPrepared or loadSelectedQuality hides it again.
        setLoadingVisible(true);
    }

    public void setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void resumePlayback() {
        // Without media nothing resumes; without a controller the player is rebuilt; otherwise an
        // outline return unbackgrounds the player, and a normal resume restarts playback only if
        // it was playing at pause time.
        if (currentMedia != null) {
            if (playerController == null) {
                preparePlayer(true);
            } else {
                if (openingOutline) {
                    playerController.setBackgrounded(false);
                } else if (wasPlayingBeforePause) {
                    playerController.getPlayerControl().start();
                }
            }
        }
        // Cleared on every resume so the next pause is handled as a normal one.
        openingOutline = false;
    }

    @Override
    protected void pausePlayback() {
        // Captured before anything pauses, so resumePlayback sees the state the user left.
        wasPlayingBeforePause = getPlayerControl().isPlaying();
        try {
            // keepPlayerOnPause is set in the constructor, so the player is released only if
            // something later clears that flag.
            if (!keepPlayerOnPause) {
                releasePlayer();
            } else {
                if (openingOutline) {
                    // While the outline opens the player is backgrounded instead of paused.
                    playerController.setBackgrounded(true);
                } else {
                    playerController.getPlayerControl().pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
