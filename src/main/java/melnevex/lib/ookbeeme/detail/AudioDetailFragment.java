/*
 * Shows the detail screen for an audio book on top of the magazine detail base class, and lets the
 * user play a short sample of it. When the detail arrives, the screen fills the narrator, chapter,
 * size, publisher, ISBN and type fields, and asks the catalog for other audio by the first author
 * to fill the issue list. A click on the play button stops a playing sample, or loads one through
 * the shared SamplePlayer while a spinner takes the button's place. Once the sample is prepared,
 * its MediaPlayer is handed to MusicService and any music playing there is paused.
 * resumeAfterSample records whether that music should resume when the sample stops or completes.
 * The sample is stopped when another issue is bound, when MusicService reports a track, and in
 * onDestroy.
 */
package melnevex.lib.ookbeeme.detail;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.custom.SamplePlayer;
import melnevex.lib.ookbeeme.custom.SamplePlayerListener;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineDetail;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.ListMetaAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioCore;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaAudioInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.audio.player.MusicService;

public class AudioDetailFragment extends MagazineDetailFragment {
    private ImageView playPauseImage;
    private TextView authorText;
    private TextView narratorText;
    private TextView chaptersText;
    private boolean resumeAfterSample;
    private ProgressBar sampleProgress;

    @Override
    protected void onMagazineDetailReady(MagazineDetail magazineDetail) {
        // Only the first author id is used, so the author list must not be empty or get(0) throws.
        // The "" + turns the id into a string. The reply arrives in audioInfoCallback, which
        // rebuilds the issue list.
        getTracker().requestAudioByAuthor(getActivity(), "" + magazineDetail.getListAuthorIds().get(0), audioInfoCallback);
        updateLibraryToggle();

        // Metadata is bound here only when the base class has already chosen an issue; otherwise
        // nothing is bound at this point.
        if (currentIssue != null) {
            bindIssueMetadata(currentIssue);
        }
    }

    @Override
    protected ContentType getContentType() {
        return ContentType.AUDIO;
    }

    /**
     * These argument keys must match the ones onCreate reads back.
     */
    public static AudioDetailFragment newInstance(int magazineId, String issueName, String issueCode) {
        AudioDetailFragment fragment = new AudioDetailFragment();
        Bundle args = new Bundle();
        args.putString("magazine_issue_code", issueCode);
        args.putString("magazine_issue_name", issueName);
        args.putInt("view_id", magazineId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing view_id falls back to 0.
        int viewID = getArguments().getInt("view_id", 0);

        final String magazineIssueCode = getArguments().getString("magazine_issue_code");
        final String magazineIssueName = getArguments().getString("magazine_issue_name");

        setDetailArgs(viewID, magazineIssueName, magazineIssueCode);
    }

    @Override
    protected void loadData() {
        // The spinner is shown before the base class starts loading. bindDetail, onDetailLoaded or
        // updateLibraryToggle hide it again.
        setLoading(true);
        super.loadData();
    }

    @Override
    protected void onLibraryLoaded(LibraryCore libraryCore) {
        // The toggle is refreshed only once the library cache reports audio as ready; until then
        // it keeps its current state.
        if (LibraryCache.getInstance().isAudioReady()) {
            updateLibraryToggle();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.me_detail_new_audio;
    }

    @Override
    protected void findViews(View rootView) {
        super.findViews(rootView);

        playPauseImage = (ImageView) rootView.findViewById(R.id.play_pause_imageView);
        authorText = (TextView) rootView.findViewById(R.id.txt_backissue_or_author);
        narratorText = (TextView) rootView.findViewById(R.id.narrator_textView);
        chaptersText = (TextView) rootView.findViewById(R.id.chapters_textView);
        sampleProgress = (ProgressBar) rootView.findViewById(R.id.play_sample_progressBar);
    }

    /**
     * The spinner and the play button swap visibility, so only one of the two is shown at a time.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            playPauseImage.setVisibility(View.GONE);
            sampleProgress.setVisibility(View.VISIBLE);
        } else {
            sampleProgress.setVisibility(View.GONE);
            playPauseImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        // override text
        authorText.setText(getString(R.string.audio_book_by_this_author));
        playPauseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sample URL is refreshed from the sample file URL on every click. If it is
                // empty, the catalog item's URL is used.
                magazineDetail.setAudioSampleUrl(magazineDetail.getSampleFileUrl());
                String sampleUrl = magazineDetail.getAudioSampleUrl();
                if (sampleUrl == null || sampleUrl.isEmpty()) {
                    // fall back to the catalog item's url
                    sampleUrl = magazine.getAudioSampleUrl();
                }
                // When both the detail's URL and the catalog item's URL are null or empty, the
                // click does nothing.
                if (sampleUrl != null && !sampleUrl.isEmpty()) {
                    // The same button toggles playback: a playing sample is stopped, otherwise a
                    // new one is loaded from sampleUrl.
                    if (SamplePlayer.getInstance().isPlaying()) {
                        AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                        application.trackEvent("discover-detail",
                                "pause-sample", currentIssue.getMagazineName() + " | " + currentIssue.getIssueName());

                        // pause sample
                        SamplePlayer.getInstance().stop();
                        updatePlayIcon(false);

                    } else {
                        try {
                            AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                            application.trackEvent("discover-detail",
                                    "play-sample", currentIssue.getMagazineName() + " | " + currentIssue.getIssueName());

                            // play music sample
                            setLoading(true);
                            // setDataSource can throw IOException. The spinner set just above is
                            // then hidden again and no playback starts.
                            SamplePlayer.getInstance().setDataSource(sampleUrl);
                            // A new listener replaces the previous one on every play. Its
                            // callbacks fire only after prepareAsync below.
                            SamplePlayer.getInstance().setListener(new SamplePlayerListener() {

                                @Override
                                public void onSamplePrepared(MediaPlayer mediaPlayer) {
                                    // Preparation finishes asynchronously and the fragment may be
                                    // detached by then; in that case the UI update and the
                                    // hand-off to MusicService are skipped.
                                    if (!isDetached()) {
                                        setLoading(false);

                                        // hand the sample's media player to the music service
                                        if (MusicService.getInstance() != null) {
                                            MusicService.getInstance().setMediaPlayer(mediaPlayer, playbackCallback);
                                            // This check runs before pauseIfPlaying below, so it
                                            // captures whether music was playing before the sample
                                            // took over. If MusicService has no instance,
                                            // resumeAfterSample keeps its value from the previous
                                            // sample.
                                            if (MusicService.getInstance().isMediaPlaying()) {
                                                // resume stopped music after sample playing.
                                                resumeAfterSample = true;
                                            } else {
                                                resumeAfterSample = false;
                                            }
                                        }

                                        // stop current playing when sample played (give control to sample)
                                        // after sample stopped complete or stop, it will resume the play.
                                        MusicService.pauseIfPlaying();
                                        updatePlayIcon(true);
                                    }
                                }

                                @Override
                                public void onSampleStopped(MediaPlayer mediaPlayer) {
                                    // The stopped path and the completed path do the same work.
                                    // Each resets the icon, detaches the sample's player from
                                    // MusicService, and resumes music only if it was playing when
                                    // this sample was prepared.
                                    updatePlayIcon(false);
                                    // abandon media player
                                    if (MusicService.getInstance() != null) {
                                        MusicService.getInstance().setMediaPlayer(null, playbackCallback);
                                    }
                                    if (resumeAfterSample) {
                                        MusicService.resumeIfPaused();
                                    }
                                }

                                @Override
                                public void onSampleCompleted(MediaPlayer mediaPlayer) {
                                    updatePlayIcon(false);
                                    // give control back when sample stops
                                    if (MusicService.getInstance() != null) {
                                        MusicService.getInstance().setMediaPlayer(null, playbackCallback);
                                    }
                                    if (resumeAfterSample) {
                                        MusicService.resumeIfPaused();
                                    }
                                }
                            });

                            // prepareAsync returns at once; the spinner stays visible until
                            // onSamplePrepared hides it.
                            SamplePlayer.getInstance().prepareAsync();

                        } catch (IOException e) {
                            e.printStackTrace();
                            setLoading(false);
                            updatePlayIcon(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void bindDetail(MagazineDetail magazineDetail) {
        super.bindDetail(magazineDetail);

        if (magazineDetail != null) {
            // The type is forced on both the argument and the stored field, so later reads see
            // AUDIO whichever object they use.
            magazineDetail.forceType(ContentType.AUDIO);
            this.magazineDetail.forceType(ContentType.AUDIO);

            // The home layout puts the localized label before the value. Other layouts show only
            // ": " and the value. The publisher and type texts below follow the same rule.
            if (isHomeLayout()) {
                narratorText.setText(getString(R.string.Narrator) + " : " + magazineDetail.getNarrator());
            } else {
                narratorText.setText(": " + magazineDetail.getNarrator());
            }
            // A chapter count of 0 leaves the chapters text as it was.
            if (magazineDetail.getChapter() != 0) {
                chaptersText.setText("" + magazineDetail.getChapter());
            }
            // A size of 0 is shown as N/A instead of "0.00 MB".
            if (magazineDetail.getSize() == 0) {
                fileSizeText.setText(" N/A");
            } else {
                fileSizeText.setText(formatSizeMb(magazineDetail.getSize()) + " MB");
            }
            setLoading(false);
        }
    }

    @Override
    protected void updateLibraryToggle() {
        super.updateLibraryToggle();
        // After the base refresh, the spinner is hidden and the play button shown, whatever
        // loading state was set before.
        sampleProgress.setVisibility(View.GONE);
        playPauseImage.setVisibility(View.VISIBLE);
    }

    private void updatePlayIcon(boolean isPlaying) {
        if (isPlaying) {
            playPauseImage.setImageResource(R.drawable.ic_pause_audio);
        } else {
            playPauseImage.setImageResource(R.drawable.ic_play_audio);
        }
    }

    @Override
    protected void bindIssue(MagazineIssueInfo issueInfo) {
        // A sample from the previously bound issue is stopped and the icon reset before the new
        // issue is bound.
        SamplePlayer.getInstance().stop();
        updatePlayIcon(false);
        super.bindIssue(issueInfo);
    }

    @Override
    protected String getIssueKey(MagazineIssueInfo issueInfo) {
        // The audio id is preferred. A null id or "0" falls back to the issue code, so an audio id
        // of "0" with code "X" returns "X".
        String code = issueInfo.getAudioId();
        if (code == null || code.equals("0")) {
            code = issueInfo.getCode();
        }
        return code;
    }

    private String formatSizeMb(double size) {
        DecimalFormat dec = new DecimalFormat("0.00");
        // The size is divided by 1,000,000 and formatted with two decimals in the default locale,
        // so 2,500,000 becomes "2.50".
        double mb = size / 1000000.0;
        return dec.format(mb);
    }

    @Override
    protected String getOverview(MagazineDetail magazineDetail) {
        // The description must not be null; trim removes surrounding whitespace.
        return magazineDetail.getDescription().trim();
    }

    @Override
    protected String getCoverPriceText(MagazineDetail magazineDetail) {
        return "" + magazineDetail.getPrice();
    }

    @Override
    protected String getLanguageText(MagazineDetail magazineDetail) {
        return magazineDetail.getLanguageAudio();
    }

    @Override
    protected String getPublisherText(MagazineDetail magazineDetail) {
        if (isHomeLayout()) {
            return getResources().getString(R.string.publisher) + " : " + magazineDetail.getPublisher();
        } else {
            return ": " + magazineDetail.getPublisher();
        }
    }

    @Override
    protected String getIsbnText(MagazineDetail magazineDetail) {
        // A non-empty ISBN is shown as is; a null or empty one falls back to the base class text.
        if (magazineDetail.getIsbn() != null && !magazineDetail.getIsbn().isEmpty()) {
            return magazineDetail.getIsbn();
        }
        return super.getIsbnText(magazineDetail);
    }

    @Override
    protected void bindIssueMetadata(MagazineIssueInfo issueInfo) {
        super.bindIssueMetadata(issueInfo);

        // Only the prefix is localized; the word AUDIO itself is a fixed literal.
        String contentType = "AUDIO";

        if (!isHomeLayout()) {
            contentType = ": " + contentType;
        } else {
            contentType = getResources().getString(R.string.type) + " : " + contentType;
        }

        setTypeText(contentType);
    }

    private ResponseCallback<MetaAudioCore> audioInfoCallback = new ResponseCallback<MetaAudioCore>() {

        @Override
        public void onFailure(ServiceError errObj) {
        }

        @Override
        public void onSuccess(final MetaAudioCore responseObj) {
            // Catalog failures are ignored, since onFailure is empty. On success, each
            // MetaAudioInfo becomes an issue: the title fills both title and magazine name, and
            // the subtitle fills both magazine code and issue name.
            ListMetaAudioInfo audioInfo = responseObj.getData();
            List<MetaAudioInfo> audioInfoDetail = audioInfo.getList();
            if (audioInfoDetail != null) {
                issues = new ArrayList<MagazineIssueInfo>();
                for (MetaAudioInfo audio : audioInfoDetail) {
                    MagazineIssueInfo issueInfo = new MagazineIssueInfo();

                    issueInfo.setAudioId(audio.getAudioId());
                    // The code is copied from the audio id, so getIssueKey returns the audio id
                    // for these issues, or the same value through the fallback when the id is "0".
                    issueInfo.setCode(issueInfo.getAudioId());

                    issueInfo.setTitle(audio.getTitle());
                    issueInfo.setMagazineName(audio.getTitle());

                    issueInfo.setMagazineCode(audio.getSubtitle());
                    issueInfo.setIssueName(audio.getSubtitle());

                    issueInfo.setCoverImageUrl(audio.getImageUrl());
                    issueInfo.setPermissionLevel(audio.getPermissionLevel());

                    issues.add(issueInfo);
                }
                // An empty reply still replaces the issues field with an empty list, but setIssues
                // is not called for it.
                if (issues != null && issues.size() > 0) {
                    setIssues(issues);
                }
            }
        }
    };

    @Override
    protected String getReadLabel() {
        return getString(R.string.LISTEN_NOW);
    }

    /**
     * When MusicService reports a track event, the sample is stopped.
     */
    private MusicService.TrackListener playbackCallback = new MusicService.TrackListener() {
        @Override
        public void onTrack() {
            SamplePlayer.getInstance().stop();
        }
    };

    @Override
    protected boolean showSubscribeButton() {
        return false;
    }

    @Override
    public void onDestroy() {
        // The listener is cleared after stopping, so later callbacks from the shared SamplePlayer
        // do not reach this destroyed fragment.
        SamplePlayer.getInstance().stop();
        SamplePlayer.getInstance().setListener(null);
        super.onDestroy();
    }

    @Override
    protected void onDetailLoaded(MagazineDetail audioInfo) {
        // The issue metadata is built from the loaded detail as an AUDIO item, and then the
        // spinner is hidden.
        bindIssueMetadata(audioInfo.toMagazineIssueInfo(getContentType()));
        setLoading(false);
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.About_this_audio_book);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The icon is set again from the shared player's state, since a sample can outlive a
        // configuration change.
        if (SamplePlayer.getInstance().isPlaying()) {
            updatePlayIcon(true);
        } else {
            updatePlayIcon(false);
        }
    }
}
