/*
 * Keeps a list of up to ten ISBNs with the times they were added. The list is stored in
 * AppPreferences as Gson JSON passed through XorCipher. addRestriction loads the list sorted
 * oldest first and ignores an ISBN that is already present. When the list is full, it drops the
 * oldest entry after deleting the local directory of the lane DataStore returns for that entry.
 * The public method is synchronized on the class, so two callers cannot interleave their load and
 * save of the list.
 */
package com.ixvavel.gapp.storage;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.m.FileUtils2;
import com.ixvavel.gapp.m.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import junit.framework.Assert;

public class RestrictionHistory {

    private static final String TAG = Logger.makeLogTag(RestrictionHistory.class);

    private static final int MAX_ENTRIES = 10;

    public static synchronized void addRestriction(String isbn) {
        Assert.assertNotNull(isbn);

        Logger.log(TAG, "Adding restriction");

        List<Entry> entries = loadEntries();

        Logger.log(TAG, "Current restriction length: " + entries.size());

        if (findEntry(isbn, entries) != null) {
            Logger.log(TAG, "Item already exist, don't need to add");
        } else {
            // Entries are sorted oldest first, so index 0 is the one evicted. With ten entries
            // stored, adding an eleventh ISBN removes one and the list stays at ten.
            if (entries.size() >= MAX_ENTRIES) {
                Entry oldest = entries.get(0);

                Lane lane = DataStore.getInstance().getLaneByIsbn(oldest.isbn);
                if (lane != null && lane.localDir != null) {
                    FileUtils2.deleteFile(lane.localDir);
                }

                entries.remove(oldest);
            }

            Entry fresh = new Entry();
            fresh.isbn = isbn;
            fresh.timestamp = System.currentTimeMillis();

            entries.add(fresh);

            saveEntries(entries);
        }
    }

    private static Entry findEntry(String isbn, List<Entry> entries) {
        Assert.assertNotNull(entries);

        for (Entry entry : entries) {
            if (entry != null && entry.isbn != null) {
                if (entry.isbn.equals(isbn)) {
                    return entry;
                }
            }
        }

        return null;
    }


    /**
     * Any exception while reading, XOR decoding or parsing, for instance when nothing is stored
     * yet, saves an empty list and leaves entries empty. The ascending timestamp sort below puts
     * the oldest entry at index 0.
     */
    private static List<Entry> loadEntries() {
        List<Entry> entries = new ArrayList<Entry>();

        try {
            String stored = AppPreferences.getMembershipDownloadedIsbns();

            String plain = XorCipher.xorWithKeyAlt(getCipherKey(), stored);

            entries = new Gson().fromJson(plain.toString(), new TypeToken<List<Entry>>() {}.getType());
        } catch (Exception e) {
            saveEntries(new ArrayList<Entry>());
        }

        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return (lhs.timestamp > rhs.timestamp) ? 1 : -1;
            }
        });

        return entries;
    }

    /**
     * Sorts before writing so the stored order matches what loadEntries produces, then XORs the
     * JSON with the same key used for reading.
     */
    private static void saveEntries(List<Entry> entries) {
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return (lhs.timestamp > rhs.timestamp) ? 1 : -1;
            }
        });
        Gson gson = new Gson();
        String json = gson.toJson(entries);
        Logger.log(TAG, "Save restriction: " + json);

        AppPreferences.setMembershipDownloadedIsbns(XorCipher.xorWithKey(getCipherKey(), json));
    }

    private static String getCipherKey() {
        return "CIPHER_KEY_PLACEHOLDER";
    }

    /**
     * Gson writes these fields under the names "isbn" and "ts"; renaming those names would leave
     * values already stored unread.
     */
    static class Entry implements Serializable {

        @SerializedName(value = "isbn")
        public String isbn;

        @SerializedName(value = "ts")
        public long timestamp;

        @Override
        public String toString() {
            return "{isbn:" + this.isbn + ", timestamp:" + this.timestamp + "}";
        }
    }
}
