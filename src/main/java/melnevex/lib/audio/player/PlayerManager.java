/*
 * Keeps one player for the whole app and forwards playback calls to it through AudioPlayer2. The
 * player is picked once, when the singleton is built: the ExoPlayerEngine singleton on API level
 * 16 and above, the NativePlayer singleton below that. init has to come before play, since only it
 * sets the listener and starts loading the item.
 */
package melnevex.lib.audio.player;

import android.content.Context;
import android.os.Build;

import melnevex.lib.v3.audio.player.download.AudioDownload;

public class PlayerManager {
    private static PlayerManager instance;
    private AudioPlayer2 player;
    private AudioDownload mediaItem;

    private PlayerManager() {
        initPlayer();
    }

    private void initPlayer() {
        player = createPlayer();
    }

    public static PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * The listener is set before prepareAndPlay so callbacks raised during loading reach it; the
     * item is kept for getMediaItem.
     */
    public void init(Context context, AudioDownload mediaItem, PlaybackListener listener) {
        this.mediaItem = mediaItem;
        player.setListener(listener);
        player.prepareAndPlay(context, this.mediaItem);
    }

    public String getPlayerName(){
        return player.getTag();
    }

    public void play() {
        player.start();
    }

    public void seekTo(int time) {
        player.seekTo(time);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public boolean isBuffered() {
        return player.isReadyToPlay();
    }

    public void stop() {
        player.stop();
    }

    public void pause() {
        player.pause();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Returns whatever the player reports as getPositionBytes, so its meaning depends on that
     * player.
     */
    public long getBufferedPosition(){
        return player.getPositionBytes();
    }

    public void release(){
        player.release();
    }

    /**
     * Runs the player's full teardown rather than a plain stop.
     */
    public void reset(){
        player.stopAll();
    }

    public AudioDownload getMediaItem() {
        return mediaItem;
    }

    public void writeData(byte[] data) {
        player.writeBuffer(data);
    }

    /**
     * Chosen once; both branches hand back a shared singleton, so every PlayerManager caller
     * drives the same player.
     */
    private AudioPlayer2 createPlayer() {
        if (Build.VERSION.SDK_INT >= 16) {
            return ExoPlayerEngine.getInstance();
        } else {
            return NativePlayer.getInstance();
        }
    }
}
