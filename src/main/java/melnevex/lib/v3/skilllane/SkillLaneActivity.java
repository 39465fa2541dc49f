/*
 * Plays a video chosen from an outline fragment by passing its URI to setContentUri, which
 * restarts playback from the start. The default content is a fixed HLS playlist address, and the
 * playback listener ignores every event.
 */
package melnevex.lib.v3.skilllane;

import android.net.Uri;
import android.os.Bundle;

import melnevex.lib.audio.player.PlaybackListener;

@Deprecated
public class SkillLaneActivity extends BaseSkillLaneActivity implements
        SkillLaneOutlineFragment.OnVideoSelectedListener {

    /**
     * Created once per activity instance in onCreate and reused if already set.
     */
    private SkillLaneOutlineFragment sourceFactory;

    @Override
    public void onVideoSelected(Uri videoUri) {
        // The selected video replaces the current one and plays from position 0.
        setContentUri(videoUri);
    }

    @Override
    public PlaybackListener createPlayerListener() {
        // Every callback is empty, so player state changes have no effect beyond the base
        // activity's own handling.
        return new PlaybackListener() {
            @Override
            public void onStarted() {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onLoaded() {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onPrepared() {

            }

            @Override
            public void onPlaybackError(int error, int what, int extra) {

            }
        };
    }

    @Override
    public Uri getDefaultUri() {
        // Returned on every resume, so the base activity reads this playlist each time it resumes.
        return Uri.parse("http://playertest.longtailvideo.com/adaptive/wowzaid3/playlist.m3u8");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sourceFactory == null) {
            sourceFactory = SkillLaneOutlineFragment.newInstance();
        }
    }
}
