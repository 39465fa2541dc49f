/*
 * Keeps a per-lane count of finished sections, found by key in the shared static map, and passes
 * events on to registered listeners. Each sectionCompleted call raises the count and hands the new
 * total to every progress callback. reachLimit and restricted only forward to the state callbacks.
 * Listeners are kept in copy-on-write lists, so one can be added while a notification loop is
 * running.
 */
package com.ixvavel.gapp.offline;

import com.ixvavel.gapp.m.ProgressCallback;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts the finished sections of a lane download (by isbn in {@link #trackers}) and tells the
 * lane screen, which shows "Downloading... n/m".
 */
public class SectionSubtitleTracker {

    public interface StateCallback {
        void onReachLimit();

        void onRestricted();
    }

    /**
     * Static and concurrent, so a download and the lane screen can look up the same tracker by
     * isbn from different threads.
     */
    public static final Map<String, SectionSubtitleTracker> trackers = new ConcurrentHashMap<>();

    private int completedCount;
    private final List<ProgressCallback<Integer>> progressCallbacks = new CopyOnWriteArrayList<>();
    private final List<StateCallback> stateCallbacks = new CopyOnWriteArrayList<>();

    public int getCompletedCount() {
        return completedCount;
    }

    public void addProgressCallback(ProgressCallback<Integer> callback) {
        progressCallbacks.add(callback);
    }

    public void addStateCallback(StateCallback callback) {
        stateCallbacks.add(callback);
    }

    /** One more section is done. */
    public void sectionCompleted() {
        // Callbacks get the count after the increment, so the first finished section reports 1.
        completedCount++;
        for (ProgressCallback<Integer> callback : progressCallbacks) {
            callback.onProgress(completedCount);
        }
    }

    public void reachLimit() {
        for (StateCallback callback : stateCallbacks) {
            callback.onReachLimit();
        }
    }

    public void restricted() {
        for (StateCallback callback : stateCallbacks) {
            callback.onRestricted();
        }
    }
}
