/*
 * Serves one chapter from the local server and records it beside one stored chapter, switching the
 * shadow ConnectivityManager between null and the saved NetworkInfo to take the app offline and
 * back. The row's download icon fetches the file into the service's AudioDownload for index 1, and
 * completion is read back from the user's chapter records. Playback output in decrypted.mp4 is
 * checked against the plain .wav that the server gives next to the .oba.
 */
package melnevex.lib.audio.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.Content;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import melnevex.lib.AppResources;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.audio.player.download.AudioDownload;
import melnevex.lib.ookbeeme.service.UserManager;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The chapter list's download action on one chapter: the player opened offline (nothing downloads by itself), the
 * list shows the chapter's length, the network back, the chapter's download icon (tapped twice) stores it from the
 * local server and records it; offline again, the chapter picked in the list plays, decrypted back to the server's
 * audio.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterListDownloadTest {

    @Test
    public void oneChapterDownloadsAndPlaysOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // TestServer.start also points the app's service URLs at the server; the path follows its
        // files/audio/A<id>/<n>.oba layout.
        String url = TestServer.start(app) + "files/audio/A401/2.oba";
        AudioChapter online = new AudioChapter(2, url, Content.audioKey("A401", 2));
        online.setTitle("Chapter 2");
        // The size is the Content-Length the server reports, so the length check later compares
        // against what it serves.
        online.setSize(new URL(url).openConnection().getContentLengthLong());
        online.setDuration(2);   // seconds, as the server's chapter list gives it
        byte[] wav;
        // The .wav beside the .oba is the plain audio that decryption must reproduce.
        try (InputStream in = new URL(url.replace(".oba", ".wav")).openStream()) {
            wav = IOUtils.toByteArray(in);
        }
        ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same NetworkInfo can be restored; a null active network is how the test goes
        // offline.
        NetworkInfo connected = net.getActiveNetworkInfo();
        shadowOf(net).setActiveNetworkInfo(null);
        // One stored chapter is written first and the online one recorded after it, so it is row 1
        // and service index 1.
        PlayerStart player = new PlayerStart(401, 1, online);
        MusicService service = player.service;

        player.screen.findViewById(AppResources.Id.chapter_list_button).performClick();
        RecyclerView rows = (RecyclerView) ShadowDialog.getLatestDialog().findViewById(AppResources.Id.chapter_list);
        // Measuring and laying out at 480×800 makes the RecyclerView bind its rows, so
        // findViewHolderForAdapterPosition(1) is not null.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        View row = rows.findViewHolderForAdapterPosition(1).itemView;
        // A duration of 2 s is shown as "00:02".
        assertEquals("00:02", ((TextView) row.findViewById(AppResources.Id.chapter_duration)).getText().toString());
        View download = row.findViewById(AppResources.Id.download_icon);
        assertEquals(View.VISIBLE, download.getVisibility());
        shadowOf(net).setActiveNetworkInfo(connected);
        download.performClick();
        download.performClick();   // asked again while it runs (a second tap): the running download is left to finish
        // Index 1 is the same chapter as row 1; its file is the one the length check reads.
        AudioDownload chapter = service.getChapterPlayers().get(1);
        ObAudioUserData user = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), 401, app);
        for (int i = 0; i < 300 && !user.getChapters(app).get(1).isDownloaded(); i++) PlayerStart.idle();
        // Equal to the server's size after two taps, so the file was not written twice; index 0
        // shows the download did not switch playback.
        assertEquals(online.getSize(), chapter.getFile().length());   // stored whole, once
        assertEquals(0, service.getChapterIndex());

        shadowOf(net).setActiveNetworkInfo(null);
        // Laid out again so the row is rebound after the download changed its state, before its
        // state icon is tapped.
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(AppResources.Id.state_icon).performClick();
        for (int i = 0; i < 300 && !(service.getChapterIndex() == 1 && service.isMediaPlaying()); i++) PlayerStart.idle();
        assertEquals(1, service.getChapterIndex());
        assertTrue(service.isMediaPlaying());
        File decrypted = new File(app.getFilesDir(), "decrypted.mp4");
        // The output may run longer than the wav, so only its first wav.length bytes are compared.
        for (int i = 0; i < 200 && decrypted.length() < wav.length; i++) PlayerStart.idle();
        assertArrayEquals(wav, Arrays.copyOf(Files.readAllBytes(decrypted.toPath()), wav.length));
    }
}
