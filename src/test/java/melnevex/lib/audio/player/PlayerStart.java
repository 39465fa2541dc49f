/*
 * Builds the state that every player test starts from: a fixed media length, granted permissions,
 * the user's library record, chapter files encrypted with KEY and their records, then the intent
 * the offline helper starts. MusicService is built directly and registered with the shadow
 * application, so the screen's bindService gets the instance the tests hold, and its start intent
 * is passed on by hand. Tests then read screen and service and move time with pass and idle.
 */
package melnevex.lib.audio.player;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.request.LibraryUserInfoRequest;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioOfflineHelper;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Opens the audiobook player as the library does: a shelf audiobook ("Book " and its id) of stored chapters (60 s,
 * 128 KiB each), the offline helper's intent, PlaybackActivity bound to MusicService, and waits until the first
 * chapter plays. Chapters given as online are recorded after those without a file on the device.
 */
final class PlayerStart {
    /**
     * The first 32 hex characters XORed byte by byte with the last 32 give the AES key, the same
     * layout as in OfflinePlaybackTest.
     */
    static final String KEY = "00112233445566778899aabbccddeeff0f1e2d3c4b5a69788796a5b4c3d2e1f0";

    final ActivityController<PlaybackActivity> controller;
    final PlaybackActivity screen;
    final MusicService service;

    PlayerStart(int audioId, int chapters, AudioChapter... online) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every source reports 60000 ms, so each chapter lasts 60 s to the player whatever its
        // file holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        LibraryIssueInfo entry = new LibraryIssueInfo();   // the book as the shelf lists it, stored as LibraryCache stores it
        entry.setCode("" + audioId);
        entry.setTitle("Book " + audioId);
        // The record for this book under the session's user id, saved before the chapter records
        // that refer to it.
        ObAudioUserData user = ObAudioUserData.findOrCreate(UserManager.getInstance().getSession().getUser().getToken().getUserId(),
                new LibraryUserInfoRequest(entry.toUserLibraryInfo()), app);
        user.save(app);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16) ^ Integer.parseInt(KEY.substring(32 + 2 * i, 34 + 2 * i), 16));
        }
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // Chapters are numbered from 1; each file is 128 KiB of zeros, 131072 = 8192 × 16, a whole
        // number of blocks as NoPadding needs.
        for (int n = 1; n <= chapters; n++) {
            File file = new File(ContentFiles.getAudioDirectory("" + audioId), n + ".oba");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cipher.doFinal(new byte[128 * 1024]));
            }
            AudioChapter chapter = new AudioChapter(n, "http://127.0.0.1/files/audio/A" + audioId + "/" + n + ".oba", KEY);
            chapter.setTitle("Chapter " + n);
            // The size comes from the written file, so the record matches the bytes on disk.
            chapter.setSize(file.length());
            new ObAudioChapterData(user, chapter).save(app);
        }
        // Online chapters are saved after the stored ones, so their indexes follow them.
        for (AudioChapter chapter : online) new ObAudioChapterData(user, chapter).save(app);
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        // No not-found callback here; the intent the helper started is read from the library
        // activity next.
        AudioOfflineHelper.checkOfflineAudio(audioId, library, false, null);
        Intent open = shadowOf(library).getNextStartedActivity();

        service = Robolectric.buildService(MusicService.class).create().get();
        // This form answers every bindService with the binder of this one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        controller = Robolectric.buildActivity(PlaybackActivity.class, open).setup();
        screen = controller.get();
        idle();
        // Robolectric only records the screen's startService call, so its intent is handed to
        // onStartCommand here.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Up to 200 idles, about 4 s, for playback to begin.
        for (int i = 0; i < 200 && !service.isMediaPlaying(); i++) idle();
    }

    /** Lets the given seconds of playing pass on the clock. */
    static void pass(int seconds) {
        // Moves only the main looper's clock; no real time passes for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Lets 20 ms pass, on the clock and for the player's own threads. */
    static void idle() throws InterruptedException {
        // The real sleep lets background player threads run; the idle then runs main-thread work
        // due in the same 20 ms.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
