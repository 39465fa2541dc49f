/*
 * Reports a chapter's listening span to ServerTracker, either as an "Audio Listening" event or as
 * "Audio Buffet Listening" with kidMode and userKey added. Both build the same property map of
 * audio id, title, chapter, start time, end time and mode, and both send StorageManager.extraInfo
 * as the event's extra text.
 */
package melnevex.lib.audio.player;

import java.util.HashMap;
import java.util.Map;

import melnevex.lib.analytic.ServerTracker;
import melnevex.lib.network.StorageManager;

/**
 * Reports how long a chapter was listened to, through the analytics server tracker. Buffet
 * listening also carries the kid mode flag and the user key.
 */
public class ListeningTracker {
    private static ListeningTracker instance;

    /**
     * Creates the single tracker on the first call, so the result is never null. The method is
     * synchronized so that two threads get the same tracker.
     */
    public static synchronized ListeningTracker getInstanceOrNull() {
        if (instance == null) {
            instance = new ListeningTracker();
        }
        return instance;
    }

    public void trackListening(String audioId, String title, String chapter, int startTime, int endTime, String mode) {
        ServerTracker.getInstance().logEvent(StorageManager.extraInfo, "Audio Listening", properties(audioId, title, chapter, startTime, endTime, mode));
    }

    public void trackBuffetListening(String audioId, String title, String chapter, boolean kidMode, String userKey, int startTime, int endTime, String mode) {
        Map<String, String> properties = properties(audioId, title, chapter, startTime, endTime, mode);
        // kidMode is sent as the string "true" or "false".
        properties.put("kidMode", String.valueOf(kidMode));
        properties.put("userKey", userKey);
        ServerTracker.getInstance().logEvent(StorageManager.extraInfo, "Audio Buffet Listening", properties);
    }

    /**
     * Each call builds a new HashMap, so the buffet keys added afterwards never appear in another
     * event.
     */
    private Map<String, String> properties(String audioId, String title, String chapter, int startTime, int endTime, String mode) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("audioId", audioId);
        properties.put("title", title);
        properties.put("chapter", chapter);
        // Times are sent as decimal strings: a startTime of 1500 becomes "1500".
        properties.put("startTime", String.valueOf(startTime));
        properties.put("endTime", String.valueOf(endTime));
        properties.put("mode", mode);
        return properties;
    }
}
