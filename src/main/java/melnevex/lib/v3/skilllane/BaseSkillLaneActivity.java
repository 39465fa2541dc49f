/*
 * Plays a video stream through SkillLanePlayer on a SurfaceView, with subtitles, a MediaController
 * and buttons for choosing tracks. onCreate wires the views and the shared cookie handler,
 * registers for audio capability changes and asks the subclass for its PlaybackListener. The
 * player is created lazily in preparePlayer from the current content URI and torn down in
 * releasePlayer, which stores the playback position in resumePosition for the next player to seek
 * to. onResume takes the URI from getDefaultUri before preparing. onPause releases the player
 * unless background audio was enabled from the audio popup. Player callbacks update the state text
 * and control visibility and forward ready and ended states to the subclass listener.
 */
package melnevex.lib.v3.skilllane;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.accessibility.CaptioningManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaFormat;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.drm.UnsupportedDrmException;
import com.google.android.exoplayer.metadata.GeobMetadata;
import com.google.android.exoplayer.metadata.PrivMetadata;
import com.google.android.exoplayer.metadata.TxxxMetadata;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.MimeTypes;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;
import com.google.android.exoplayer.text.SubtitleLayout;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import melnevex.lib.R;
import melnevex.lib.audio.player.PlaybackListener;
import melnevex.lib.v3.skilllane.player.SkillLanePlayer;
import melnevex.lib.v3.skilllane.player.StreamRendererBuilder;

/**
 * An activity that plays media using {@link SkillLanePlayer}.
 */
@Deprecated
public abstract class BaseSkillLaneActivity extends AppCompatActivity implements
        SurfaceHolder.Callback, View.OnClickListener, AudioCapabilitiesReceiver.Listener,
        SkillLanePlayer.CaptionListener, SkillLanePlayer.MetadataListener, SkillLanePlayer.Listener {

    /**
     * Public intent extra keys for callers that pass content details.
     */
    public static final String contentIdExtra = "content_id";
    public static final String contentTypeExtra = "content_type";

    private static final String typeExtraKey = "type";

    /**
     * Content type codes returned by inferContentType.
     */
    public static final int typeDash = 0;
    public static final int typeSmoothStreaming = 1;
    public static final int typeHls = 2;
    public static final int typeOther = 3;

    /**
     * File name endings used by inferContentType to recognise DASH, SmoothStreaming and HLS
     * manifests.
     */
    private static final String dashExtension = ".mpd";
    private static final String smoothExtension = ".ism";
    private static final String hlsExtension = ".m3u8";

    private static final String logTag = "PlayerActivity";

    private static final int playbackFlag = 1;
    private static final int resumeFlag = 2;

    /**
     * One cookie manager shared by every instance; onCreate installs it as the process-wide
     * default handler so stream requests keep cookies.
     */
    private static final CookieManager cookieManager = new CookieManager();

    static {
        // Cookies are accepted only from the server that the request went to.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Read only when a new player is built, so changing it affects playback only after the player
     * is released and prepared again.
     */
    private Uri contentUri;

    private DebugTextViewHelper debugHelper;
    private SkillLanePlayer player;

    private AudioCapabilitiesReceiver eventLogger;
    /**
     * Subclass listener from createPlayerListener; it is told when playback becomes ready and when
     * it ends.
     */
    private PlaybackListener playerListener;
    private PlayerEventListener eventListener;

    private AspectRatioFrameLayout videoFrame;
    private View shutterView;
    private View controllerContainer;
    private SurfaceView surfaceView;

    private TextView debugTextView;
    private TextView stateTextView;

    private SubtitleLayout subtitleLayout;

    private MediaController mediaController;

    private Button playButton;
    private Button videoButton;
    private Button audioButton;
    private Button textButton;

    /**
     * True after a new player is built or after an error; while set, the play button is shown and
     * the next preparePlayer call runs prepare.
     */
    private boolean needsPrepare;
    private final boolean autoPlay;
    /**
     * Position saved by releasePlayer and seeked to when the next player is created; reset to 0
     * when new content starts.
     */
    private long resumePosition;
    /**
     * Set from the audio popup's background audio item; when true, pausing the activity keeps the
     * player alive in the background.
     */
    private boolean audioMenuChecked;

    public BaseSkillLaneActivity() {
        autoPlay = true;
    }

    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // View lookups below depend on the ids in skl_activity_player, so layout and code must
        // change together.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skl_activity_player);
        videoFrame = (AspectRatioFrameLayout) findViewById(R.id.video_frame);
        // Touch events on the video frame show or hide the controls.
        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Toggling on the press rather than the release gives one toggle per tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleControls();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // performClick on release keeps click handling and accessibility services
                    // informed of the tap.
                    view.performClick();
                }
                // Consuming every event, including the press, is what makes the frame keep
                // receiving the release.
                return true;
            }
        });
        videoFrame.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // These keys return false so the activity still handles back, escape and menu; all
                // other keys go to the media controller.
                if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE || keyCode == KeyEvent.KEYCODE_MENU) {
                    return false;
                }
                return mediaController.dispatchKeyEvent(event);
            }
        });
        shutterView = findViewById(R.id.shutter);
        controllerContainer = findViewById(R.id.controlsContainer);

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.getHolder().addCallback(this);

        debugTextView = (TextView) findViewById(R.id.debug_text_view);

        stateTextView = (TextView) findViewById(R.id.state_text_view);

        subtitleLayout = (SubtitleLayout) findViewById(R.id.subtitles);

        mediaController = new MediaController(this);
        mediaController.setAnchorView(videoFrame);

        playButton = (Button) findViewById(R.id.play_button);
        playButton.setOnClickListener(this);
        videoButton = (Button) findViewById(R.id.video_controls);
        audioButton = (Button) findViewById(R.id.audio_controls);
        textButton = (Button) findViewById(R.id.text_controls);

        // Compared by identity so the shared manager is installed only if another handler is the
        // current default.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        // The receiver reports audio output changes to onAudioCapabilitiesChanged and is
        // unregistered in onDestroy.
        eventLogger = new AudioCapabilitiesReceiver(this, this);
        eventLogger.register();
        // Asked once per activity instance; the returned listener is kept for all players created
        // later.
        playerListener = createPlayerListener();
        // A 16:9 frame until onVideoSizeChanged reports the real ratio.
        videoFrame.setAspectRatio(1.77f);

    }

    @Override
    public void onNewIntent(Intent intent) {
        // The old player is released and its position discarded, so the new intent's content
        // starts from 0 when onResume prepares a fresh player.
        releasePlayer();
        resumePosition = 0L;
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateCaptions();
        // Each resume sets the content URI from the subclass before any new player is built from
        // it.
        contentUri = getDefaultUri();
        // A player that survived a backgrounded pause is reused and simply brought to the
        // foreground.
        if (player == null) {
            preparePlayer(true);
        } else {
            player.setBackgrounded(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Without background audio the player is released here and rebuilt in onResume at the
        // saved position.
        if (!audioMenuChecked) {
            releasePlayer();
        } else {
            player.setBackgrounded(true);
        }
        // The shutter covers the video until onVideoSizeChanged hides it for the next playback.
        shutterView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering pairs with the register call in onCreate.
        eventLogger.unregister();
        releasePlayer();
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
        // The play button is visible only while needsPrepare is set, so a tap prepares the player
        // again and starts playback.
        if (view == playButton) {
            preparePlayer(true);
        }
    }

    // AudioCapabilitiesReceiver.Listener methods

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities e) {
        // Rebuilds the player for the new audio output, keeping the play-when-ready and background
        // flags; releasePlayer stores the position, so playback resumes where it was.
        if (player != null) {
            boolean backgrounded = player.getBackgrounded();
            boolean playWhenReady = player.getPlayWhenReady();
            releasePlayer();
            preparePlayer(playWhenReady);
            player.setBackgrounded(backgrounded);
        }
    }

    // Internal methods

    private SkillLanePlayer.RendererBuilder createDataSourceFactory() {
        // contentUri must be set before this runs; the renderer builder receives it as a string
        // together with the user agent.
        String userAgent = Util.getUserAgent(this, "SkillLandExoPlayer");
        return new StreamRendererBuilder(this, userAgent, contentUri.toString());
    }

    /**
     * Switches to new content: the current player is released, the position reset to 0 and
     * playback started at once.
     */
    protected void setContentUri(Uri contentUri) {
        this.contentUri = contentUri;
        releasePlayer();
        resumePosition = 0L;
        preparePlayer(true);
    }


    /**
     * Creating the player and calling prepare are separate steps, so this also serves to restart
     * after an error and to reattach the surface on every call.
     */
    private void preparePlayer(boolean playWhenReady) {
        if (player == null) {
            player = new SkillLanePlayer(createDataSourceFactory());
            player.addListener(this);
            player.setCaptionListener(this);
            player.setMetadataListener(this);
            // The seek is issued before prepare, so a rebuilt player starts at the saved position.
            player.seekTo(resumePosition);
            // A newly built player always needs prepare, which the block below runs.
            needsPrepare = true;
            mediaController.setMediaPlayer(player.getPlayerControl());
            mediaController.setEnabled(true);
            // Each player gets its own event listener session, ended in releasePlayer.
            eventListener = new PlayerEventListener();
            eventListener.startSession();
            player.addListener(eventListener);
            player.setInfoListener(eventListener);
            player.setInternalErrorListener(eventListener);
            debugHelper = new DebugTextViewHelper(player, debugTextView);
            debugHelper.start();
        }

        // Prepare runs once per player unless onError sets needsPrepare again.
        if (needsPrepare) {
            player.prepare();
            needsPrepare = false;
            updateControls();
        }
        // The surface and play-when-ready flag are applied on every call, including when the
        // player already existed.
        player.setSurface(surfaceView.getHolder().getSurface());
        player.setPlayWhenReady(playWhenReady);
    }

    /**
     * Safe to call repeatedly; it does nothing when no player exists.
     */
    private void releasePlayer() {
        if (player != null) {
            debugHelper.stop();
            debugHelper = null;
            // The position must be read before release, since the released player is dropped
            // straight afterwards.
            resumePosition = player.getPlayerControl().getCurrentPosition();
            player.release();
            player = null;
            // Ends the session begun in preparePlayer and drops the listener so the next player
            // gets a new one.
            eventListener.endSession();
            eventListener = null;
        }
    }

    // Player listener methods

    @Override
    public void onStateChanged(boolean playWhenReady, int playbackState) {
        // Ending reveals the controls so the user can replay.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
        }
        // Builds a status line such as "playWhenReady=true, playbackState=ready"; ready and ended
        // also notify the subclass listener if one exists.
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                if (playerListener != null) {
                    playerListener.onCompleted();
                }
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";
                // Runs every time this callback reports the ready state, not only the first time.
                if (playerListener != null) {
                    playerListener.onPrepared();
                }
                break;
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            default:
                text += "unknown";
                break;
        }
        // Control visibility is refreshed after every state change because track counts become
        // known once the player is prepared.
        stateTextView.setText(text);
        updateControls();
    }

    @Override
    public void onError(Exception e) {
        if (e instanceof UnsupportedDrmException) {
            UnsupportedDrmException decoderInitializationException = (UnsupportedDrmException) e;
            // On SDK levels below 18 the decoder-instantiation message is used; otherwise reason 1
            // selects the querying-decoders message and any other reason the no-secure-decoder
            // message.
            int messageId = Util.SDK_INT < 18 ? R.string.skl_error_instantiating_decoder
                    : (decoderInitializationException.reason == 1)
                                           ? R.string.skl_error_querying_decoders
                                           : R.string.skl_error_no_secure_decoder;
            Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_LONG).show();
        }
        // Errors of any kind mark the player for preparing again and show the controls with the
        // play button.
        needsPrepare = true;
        updateControls();
        showControls();
    }

    // Video size changes

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                  float pixelWidthHeightRatio) {
        // Hiding the shutter reveals the video once its size is known.
        shutterView.setVisibility(View.GONE);
        // For example, 1280x720 with pixel ratio 1 gives 1280 / 720 ≈ 1.78, while a pixel ratio of
        // 0.75 would give 960 / 720 ≈ 1.33; a height of 0 falls back to 1 to avoid dividing by
        // zero.
        float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;

        videoFrame.setAspectRatio(aspectRatio);
    }

    // User controls

    private void updateControls() {
        // Track types 0, 1 and 2 are video, audio and text, matching the three popups below.
        playButton.setVisibility(needsPrepare ? View.VISIBLE : View.GONE);
        videoButton.setVisibility(hasTracks(0)
                ? View.VISIBLE : View.GONE);
        audioButton.setVisibility(hasTracks(1)
                ? View.VISIBLE : View.GONE);
        textButton.setVisibility(hasTracks(2) ? View.VISIBLE
                                         : View.GONE);
    }

    /**
     * False when there is no player, so all track buttons are hidden then.
     */
    private boolean hasTracks(int type) {
        return player != null && player.getTrackCount(type) > 0;
    }

    /**
     * Opens a menu of video tracks; it stays empty when there is no player or no video track.
     */
    public void showVideoPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, 0);
        popup.show();
    }

    public void showAudioPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        Menu menu = popup.getMenu();
        // The background audio item uses id 0 in the default group, so it never clashes with track
        // items, which use group 1.
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.skl_enable_background_audio);
        final MenuItem backgroundAudioItem = menu.findItem(0);
        backgroundAudioItem.setCheckable(true);
        // The check mark mirrors the stored flag because the popup is rebuilt on every open.
        backgroundAudioItem.setChecked(audioMenuChecked);
        PopupMenu.OnMenuItemClickListener clickListener = new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item == backgroundAudioItem) {
                    // The item is flipped by hand because a popup menu does not toggle the check
                    // state itself; the new value takes effect at the next onPause.
                    audioMenuChecked = !item.isChecked();
                    return true;
                }
                return false;
            }
        };
        // Passing the custom listener lets the background item be handled before the track items.
        configurePopupWithTracks(popup, clickListener, 1);
        popup.show();
    }

    public void showTextPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        configurePopupWithTracks(popup, null, 2);
        popup.show();
    }

    public void showVerboseLogPopup(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        Menu menu = popup.getMenu();
        menu.add(Menu.NONE, 0, Menu.NONE, R.string.skl_logging_normal);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.skl_logging_verbose);
        // Makes the two logging items an exclusive checkable group in the default group.
        menu.setGroupCheckable(Menu.NONE, true, true);
        // Checks verbose (id 1) when all tags are enabled and normal (id 0) otherwise.
        menu.findItem((VerboseLogUtil.areAllTagsEnabled()) ? 1 : 0).setChecked(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    VerboseLogUtil.setEnableAllTags(false);
                } else {
                    VerboseLogUtil.setEnableAllTags(true);
                }
                return true;
            }
        });
        popup.show();
    }

    /**
     * Adds an auto item and one item per track to the popup and routes clicks to the custom
     * listener first and then to onTrackItemClick.
     */
    private void configurePopupWithTracks(PopupMenu popup,
                                          final PopupMenu.OnMenuItemClickListener customActionClickListener,
                                          final int trackType) {
        // With no player or no tracks of this type the popup is left unchanged, with no listener
        // installed by this method.
        if (player == null) {
            return;
        }
        int trackCount = player.getTrackCount(trackType);
        if (trackCount == 0) {
            return;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Short-circuits: when the custom listener consumes the item, the track selection
                // is not changed.
                return (customActionClickListener != null
                            && customActionClickListener.onMenuItemClick(item))
                               || BaseSkillLaneActivity.this.onTrackItemClick(item, trackType);
            }
        });
        Menu menu = popup.getMenu();
        // Track items live in group 1; item ids are the track index plus 2.
        menu.add(1, 1, Menu.NONE, R.string.skl_auto);
        // Track index 0 becomes item id 2, index 1 becomes id 3, and so on.
        for (int i = 0; i < trackCount; i++) {
            menu.add(1, i + 2, Menu.NONE,
                    buildTrackName(player.getTrackFormat(trackType, i)));
        }
        menu.setGroupCheckable(1, true, true);
        // A selected index of -1 maps to id 1, the auto item; index 0 maps to id 2.
        menu.findItem(player.getSelectedTrack(trackType) + 2).setChecked(true);
    }

    /**
     * Adaptive formats are labelled "auto"; otherwise the name joins the non-empty labels that fit
     * the track's MIME type.
     */
    private static String buildTrackName(MediaFormat format) {
        if (format.adaptive) {
            return "auto";
        }
        String trackName;
        if (MimeTypes.isVideo(format.mimeType)) {
            // For example, 1280x720 at a bitrate of 2500000 with track id 3 becomes "1280x720,
            // 2.50Mbit,  (3)", with a doubled space because the id label starts with one.
            trackName = joinLabels(joinLabels(buildResolutionLabel(format), buildBitrateLabel(format)), buildIdLabel(format));
        } else if (MimeTypes.isAudio(format.mimeType)) {
            trackName = joinLabels(
                    joinLabels(joinLabels(buildLanguageLabel(format), buildChannelLabel(format)), buildBitrateLabel(format)), buildIdLabel(format));
        } else {
            trackName = joinLabels(joinLabels(buildLanguageLabel(format), buildBitrateLabel(format)), buildIdLabel(format));
        }
        // Every part can be empty, so a name with no known fields falls back to "unknown".
        if (trackName.length() == 0) {
            trackName = "unknown";
        }
        return trackName;
    }

    /**
     * Width and height of -1 mean unknown; either one unknown drops the whole label.
     */
    private static String buildResolutionLabel(MediaFormat format) {
        return (format.width == -1 || format.height == -1)
                       ? ""
                       : format.width + "x"
                                  + format.height;
    }

    private static String buildChannelLabel(MediaFormat format) {
        // Both values are needed; a stereo 44100 Hz track gives "2ch, 44100Hz".
        return (format.channelCount == -1 || format.sampleRate == -1) ? ""
                       : format.channelCount + "ch, " + format.sampleRate
                                                                                                                    + "Hz";
    }

    private static String buildLanguageLabel(MediaFormat format) {
        // Empty languages and the "und" code produce no label.
        return TextUtils.isEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
    }

    private static String buildBitrateLabel(MediaFormat format) {
        // Bits per second scaled to megabits with two decimals, so 128000 gives "0.13Mbit";
        // Locale.US keeps a dot as the decimal separator.
        return (format.bitrate == -1) ? ""
                       : String.format(Locale.US,
                               "%.2fMbit", format.bitrate / 1000000f);
    }

    /**
     * Joins with ", " only when both parts are non-empty, so empty labels leave no stray
     * separators.
     */
    private static String joinLabels(String first, String second) {
        return first.length() == 0 ? second
                       : (second.length() == 0) ? first
                                                : (first + ", " + second);
    }

    private static String buildIdLabel(MediaFormat format) {
        // Yields " (3)" for track id 3 and nothing when the id is -1.
        return (format.trackId == -1) ? "" : String.format(Locale.US, " (%d)", format.trackId);
    }

    /**
     * Only items in the track group 1 are handled; other items return false, so the popup treats
     * them as not consumed.
     */
    private boolean onTrackItemClick(MenuItem item, int type) {
        if (player == null || item.getGroupId() != 1) {
            return false;
        }
        // Reverses the id offset, so the auto item (id 1) selects track -1 and id 2 selects track
        // 0.
        player.setSelectedTrack(type, item.getItemId() - 2);
        return true;
    }

    /**
     * Keeps the custom controls container visible exactly when the media controller is.
     */
    private void toggleControls() {
        if (mediaController.isShowing()) {
            mediaController.hide();
            controllerContainer.setVisibility(View.GONE);
        } else {
            showControls();
        }
    }

    private void showControls() {
        // A timeout of 0 keeps the controller on screen until hide is called.
        mediaController.show(0);
        controllerContainer.setVisibility(View.VISIBLE);
    }

    // Caption and metadata listener methods

    @Override
    public void onCues(List<Cue> cues) {
        // Forwards subtitle cues straight to the subtitle layout.
        subtitleLayout.setCues(cues);
    }

    @Override
    public void onId3Metadata(Map<String, Object> metadata) {
        // Casts each value according to its ID3 frame key, so a key must arrive with the matching
        // metadata type; unknown keys are logged by name only.
        for (Map.Entry<String, Object> entry : metadata.entrySet()) {
            if ("TXXX".equals(entry.getKey())) {
                TxxxMetadata txxxMetadata = (TxxxMetadata) entry.getValue();
                AppLog.Logger.log(logTag,
                        String.format("ID3 TimedMetadata %s: description=%s, value=%s", "TXXX", txxxMetadata.description,
                                txxxMetadata.value));
            } else if ("PRIV".equals(entry.getKey())) {
                PrivMetadata privMetadata = (PrivMetadata) entry.getValue();
                AppLog.Logger.log(logTag,
                        String.format("ID3 TimedMetadata %s: owner=%s", "PRIV",
                                privMetadata.owner));
            } else if ("GEOB".equals(entry.getKey())) {
                GeobMetadata geobMetadata = (GeobMetadata) entry.getValue();
                AppLog.Logger.log(logTag,
                        String.format("ID3 TimedMetadata %s: mimeType=%s, filename=%s, description=%s",
                                "GEOB", geobMetadata.mimeType, geobMetadata.filename, geobMetadata.description));
            } else {
                AppLog.Logger.log(logTag, String.format("ID3 TimedMetadata %s", entry.getKey()));
            }
        }
    }

    // SurfaceHolder.Callback methods

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The surface may be created after preparePlayer, so it is attached here when a player
        // already exists.
        if (player != null) {
            player.setSurface(holder.getSurface());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Do nothing.
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Detaches the surface before it is destroyed so the player no longer draws into it.
        if (player != null) {
            player.clearSurface();
        }
    }

    // Internal methods

    private void updateCaptions() {
        // Runs on every resume, so caption setting changes made while the activity was in the
        // background apply on return.
        CaptionStyleCompat captioning;
        // The system caption style and font scale are only read on API 19 and above; older devices
        // use the default style at scale 1.
        if (Util.SDK_INT >= 19) {
            captioning = getCaptionStyle();
        } else {
            captioning = CaptionStyleCompat.DEFAULT;
        }
        float captionTextScale = 1f;
        if (Util.SDK_INT >= 19) {
            captionTextScale = getCaptionFontScale();
        }
        subtitleLayout.setStyle(captioning);
        // The base fraction 0.0533 is scaled by the user's font scale, so a scale of 1.5 gives
        // about 0.080.
        subtitleLayout.setFractionalTextSize(captionTextScale * 0.0533f);

    }

    /**
     * Called only behind the SDK_INT 19 check in updateCaptions, since the captioning service
     * needs API 19.
     */
    @TargetApi(19)
    private float getCaptionFontScale() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    @TargetApi(19)
    private CaptionStyleCompat getCaptionStyle() {
        CaptioningManager captioningManager =
                (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    /**
     * A non-empty fileExtra takes precedence, so "m3u8" becomes ".m3u8" and gives typeHls;
     * otherwise the URI's last path segment, such as "playlist.m3u8", is checked.
     */
    private static int inferContentType(Uri uri, String fileExtra) {
        String lastPathSegment =
                !TextUtils.isEmpty(fileExtra) ? "." + fileExtra : uri.getLastPathSegment();
        // A URI with no path segment cannot be matched and counts as typeOther.
        if (lastPathSegment == null) {
            return typeOther;
        } else if (lastPathSegment.endsWith(dashExtension)) {
            return typeDash;
        } else if (lastPathSegment.endsWith(smoothExtension)) {
            return typeSmoothStreaming;
        } else if (lastPathSegment.endsWith(hlsExtension)) {
            return typeHls;
        } else {
            return typeOther;
        }
    }

    /**
     * Called once from onCreate; the returned listener receives onPrepared and onCompleted from
     * player state changes.
     */
    public abstract PlaybackListener createPlayerListener();

    /**
     * Called on every onResume to set the content URI before a player is built.
     */
    public abstract Uri getDefaultUri();

}
