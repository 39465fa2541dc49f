/*
 * Writes one chapter file and its database records the way a finished download leaves them, with
 * no local server started. AudioOfflineHelper then has to find book 7 and start PlaybackActivity,
 * and the player engine, run on a download built from the loaded audiobook, has to write the same
 * bytes to decrypted.mp4. The test encrypts with the key derivation that the player must reverse.
 */
package melnevex.lib.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;


import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioOfflineHelper;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.download.AudioDownload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A chapter downloaded earlier plays without the network: the offline audio database finds it, the player
 * screen opens, and the player decrypts the stored chapter (AES/ECB, key = XOR of the key's two hex halves).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {
    /**
     * Two 32-character hex halves; the AES key is their byte-wise XOR, derived below.
     */
    private static final String KEY = "00112233445566778899aabbccddeeff" + "0f1e2d3c4b5a69788796a5b4c3d2e1f0";

    @Test
    public void downloadedChapterPlaysOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // offline: no server, the session as the app has it
        AuthSession token = UserManager.getInstance().getSession().getUser().getToken();

        // the chapter as the download left it: the encrypted file next to its database record
        byte[] plain = new byte[3000];
        // Byte i is i*7 cut to 8 bits, for example index 40 gives 280, stored as 24; a repeating
        // pattern that shows misplaced blocks.
        for (int i = 0; i < plain.length; i++) plain[i] = (byte) (i * 7);
        // NoPadding needs a multiple of 16 bytes: 3000 is not, 3008 = 188 × 16 is the next one,
        // zero-filled at the end.
        byte[] padded = Arrays.copyOf(plain, 3008);
        // Each half gives 16 bytes; XORed pairwise they form the 128-bit key.
        byte[] a = Hex.hex(KEY.substring(0, 32)), b = Hex.hex(KEY.substring(32)), k = new byte[16];
        for (int i = 0; i < 16; i++) k[i] = (byte) (a[i] ^ b[i]);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
        // The directory for audio id 7 and the name 1.oba match chapter 1 in the record built
        // next.
        File file = new File(ContentFiles.getAudioDirectory("7"), "1.oba");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(cipher.doFinal(padded));
        }
        AudioChapter chapter = new AudioChapter(1, "http://127.0.0.1/files/audio/A7/1.oba", KEY);
        chapter.setTitle("Chapter one");
        chapter.setSize(file.length());
        ObAudioUserData user = ObAudioUserData.find(token.getUserId(), 7, app);
        user.save(app);
        // save reports whether the record was written; the helper can only find the book if it
        // was.
        assertTrue(new ObAudioChapterData(user, chapter).save(app));

        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        // The Runnable is run when the chapter is not found; failing inside it names the cause at
        // once.
        AudioOfflineHelper.checkOfflineAudio(7, library, false, new Runnable() {
            public void run() {
                throw new AssertionError("the downloaded chapter was not found");
            }
        });
        Intent started = shadowOf(library).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        AudioBookIssue book = AudioBookIssue.getCurrentAudiobook();
        assertEquals(7, book.getAudioId());

        // Built from the current audiobook's first chapter, so it uses what the helper loaded, not
        // the local chapter object.
        AudioDownload download = new AudioDownload(7, book.getChapters().get(0), app);
        assertTrue(download.isFileComplete());
        ExoPlayerEngine.getInstance().prepareAndPlay(app, download);
        File decrypted = new File(app.getFilesDir(), "decrypted.mp4");
        // Up to 100 waits of 50 ms with a main-looper idle each, until the download's info reports
        // decrypted bytes.
        for (int i = 0; i < 100 && download.getInfo().getDecryptedSize() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Compared in full with the padded input, trailing zeros included.
        assertArrayEquals(padded, Files.readAllBytes(decrypted.toPath()));
    }

    private static final class Hex {
        static byte[] hex(String s) {
            byte[] out = new byte[s.length() / 2];
            // Each pair of hex digits becomes one byte; a lone final digit is left out by the
            // integer division.
            for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            return out;
        }
    }
}
