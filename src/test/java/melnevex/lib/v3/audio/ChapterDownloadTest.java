/*
 * Both tests start the local test server and register a fresh account through the run helper. They
 * sign in with credentials and then with the returned token, and call
 * AudioOfflineHelper.fetchAndSyncChapters for an audiobook code. Results arrive through background
 * work and the main looper, so every wait is a bounded loop of idle. The first test drives
 * AudioDownloadManager from the sync callback and then decrypts a chapter through ExoPlayerEngine.
 * The second syncs two audiobooks in turn and checks that their chapter records stay apart.
 */
package melnevex.lib.v3.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.melnevex.buffet.TestServer;
import com.octo.android.robospice.request.SpiceRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import melnevex.lib.audio.player.ExoPlayerEngine;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.client.ClientApi;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.download.AudioDownload;
import melnevex.lib.v3.data.userlibrary.UserLibraryInfo;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Listening to a library audiobook (AudioBookReader's chain once storage is ready): the chapters' keys and
 * files come from the local server, the offline audio database records them, every chapter downloads (one begun
 * earlier resumes), and a chapter decrypts
 * back to the audio the server encrypted.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterDownloadTest {
    @Test
    public void chaptersDownloadAndDecrypt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // start returns the server's base URL, which is used below to fetch the reference files
        // directly.
        final String base = TestServer.start(app);
        ClientApi client = UserManager.getInstance().getApi().getHistoryApi();
        // nanoTime makes the e-mail unique, so registration never collides with an account left by
        // an earlier run.
        String email = "listen" + System.nanoTime() + "@example.com";
        run(client.registerAccount(email, "secret1", "Ann", "Listener", "me", "test", "unspecified", null));
        // signed in as the app does it: credentials, then the token chain that stores the session
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        // box is a one-slot holder that into fills from the callback and await reads; it is reused
        // for both login steps.
        final Object[] box = new Object[1];
        api.loginWithCredentials(email, "secret1", AccountFixture.into(box));
        // The access token from the credential login feeds the token login, which stores the
        // session read on the next lines.
        api.loginWithToken(email, ((LoginResponse) AccountFixture.await(box)).getData().getAccessToken(), AccountFixture.into(box));
        AccountFixture.await(box);
        AuthSession token = UserManager.getInstance().getSession().getUser().getToken();

        UserLibraryInfo entry = new UserLibraryInfo();
        entry.setIssueType(UserLibraryInfo.AUDIO_TYPE);
        entry.setIssueCode("401");
        // One-element arrays let the anonymous callbacks write results that the test thread then
        // reads.
        final AudioBookIssue[] finished = new AudioBookIssue[1];
        final int[] error = {0};
        // what AudioBookReader does once storage is ready: sync the chapters, then download them all
        AudioOfflineHelper.fetchAndSyncChapters(app, entry, null, new AudioOfflineHelper.OfflineCallback() {
            public void onError(int e) {
                error[0] = e;
            }

            public void onSuccess(AudioBookIssue book) {
                // the first chapter begun earlier: its download takes up from where it stopped (a Range request)
                try (InputStream in = new URL(base + "files/audio/A401/1.oba").openStream();
                     FileOutputStream out = new FileOutputStream(new File(ContentFiles.getAudioDirectory("401"), "1.oba"))) {
                    // Only the first 1000 bytes are kept, leaving a partial file for the download
                    // manager to find and continue.
                    out.write(Arrays.copyOf(IOUtils.toByteArray(in), 1000));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                // This setup runs inside onSuccess because the synced AudioBookIssue exists only
                // here.
                AudioDownloadManager.getInstance().initialize(app, book);
                AudioDownloadManager.getInstance().setDownloadCallback(new AudioDownloadCallback() {
                    public void onComplete(AudioBookIssue audiobook) {
                        finished[0] = audiobook;
                    }

                    public void onProgress(int percent) {
                    }
                });
                AudioDownloadManager.getInstance().startDownloading();
            }
        });
        // The loop runs at most 500 rounds of about 20 ms, roughly ten seconds. It ends early on
        // completion or on any non-zero error code.
        for (int i = 0; i < 500 && finished[0] == null && error[0] == 0; i++) idle();
        assertEquals(0, error[0]);
        assertEquals(2, finished[0].getChapters().size());

        // Offline records are keyed by the signed-in user's id and the numeric audiobook code.
        ObAudioUserData user = ObAudioUserData.find(token.getUserId(), 401, app);
        assertEquals(2, user.getChapters(app).size());
        ObAudioChapterData first = user.getChapters(app).get(0);
        AudioDownload download = new AudioDownload(401, first.toObAudioChapter(), app);
        // The chapter that began as a 1000-byte stub must now be whole, which shows the resume
        // worked.
        assertTrue(download.isFileComplete());
        byte[] wav;
        try (InputStream in = new URL(base + "files/audio/A401/1.wav").openStream()) {
            wav = IOUtils.toByteArray(in);
        }
        // The decrypted chapter is expected in decrypted.mp4 under the files directory, and the
        // loop below waits up to about four seconds for it.
        ExoPlayerEngine.getInstance().prepareAndPlay(app, download);
        File output = new File(app.getFilesDir(), "decrypted.mp4");
        for (int i = 0; i < 200 && output.length() < wav.length; i++) idle();
        byte[] decrypted = Files.readAllBytes(output.toPath());
        // copyOf pads a short output with zeros and trims a longer one, so exactly the first
        // wav.length bytes are compared.
        assertArrayEquals(wav, Arrays.copyOf(decrypted, wav.length));
    }

    @Test
    public void secondAudiobookKeepsItsOwnChapters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        String email = "listen" + System.nanoTime() + "@example.com";
        run(UserManager.getInstance().getApi().getHistoryApi().registerAccount(email, "secret1", "Ann", "Listener", "me", "test", "unspecified", null));
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        Object[] box = new Object[1];
        api.loginWithCredentials(email, "secret1", AccountFixture.into(box));
        api.loginWithToken(email, ((LoginResponse) AccountFixture.await(box)).getData().getAccessToken(), AccountFixture.into(box));
        AccountFixture.await(box);
        int userId = UserManager.getInstance().getSession().getUser().getToken().getUserId();

        // one audiobook (2 chapters) synced, then another one's free chapter: each keeps its own chapter records
        for (String code : new String[] {"401", "400"}) {
            UserLibraryInfo entry = new UserLibraryInfo();
            entry.setIssueType(UserLibraryInfo.AUDIO_TYPE);
            entry.setIssueCode(code);
            // Each book gets a fresh holder; onError stores an Integer and onSuccess stores the
            // book, so either one ends the wait.
            final Object[] done = new Object[1];
            AudioOfflineHelper.fetchAndSyncChapters(app, entry, null, new AudioOfflineHelper.OfflineCallback() {
                public void onError(int e) {
                    done[0] = e;
                }

                public void onSuccess(AudioBookIssue book) {
                    done[0] = book;
                }
            });
            for (int i = 0; i < 500 && done[0] == null; i++) idle();
        }
        assertEquals(2, ObAudioUserData.find(userId, 401, app).getChapters(app).size());
        // Audiobook 400 keeps its single chapter after 401's two were synced, so one book's sync
        // leaves the other's records alone.
        assertEquals(1, ObAudioUserData.find(userId, 400, app).getChapters(app).size());
    }

    private static <T> T run(SpiceRequest<T> request) throws Exception {
        Object[] box = new Object[1];
        // Runs the request on the app's shared SpiceManager and blocks until AccountFixture's
        // listener fills the box. The cast is unchecked because the box holds Object.
        AppConfig.getInstance().getServiceConfig().getSpiceManager().execute(request, AccountFixture.<T>into(box));
        @SuppressWarnings("unchecked") T data = (T) AccountFixture.await(box);
        return data;
    }

    private static void idle() throws InterruptedException {
        // The sleep gives background threads time to post their results before the main looper
        // runs them.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
