/*
 * Callbacks an audiobook loader reports through: prepared, loaded and finished events, numeric
 * errors, and a canPlay query.
 */
package melnevex.lib.v3.audio;

public interface AudioBookCallback {
    void onAudioBookPrepared(AudioBookIssue audiobook);

    void onError(int error);

    void onAudioBookFinished(AudioBookIssue audiobook);

    void onAudioBookLoaded(AudioBookIssue book);

    boolean canPlay();
}
