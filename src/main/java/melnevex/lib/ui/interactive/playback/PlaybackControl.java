/*
 * Minimal playback contract: start playback, pause it, and ask whether it is playing.
 */
package melnevex.lib.ui.interactive.playback;

public interface PlaybackControl {
    void play();
    boolean isPlaying();
    void pause();
}
