/*
 * Each test puts on disk the file a screen or service would find, opens it through Robolectric the
 * way the app does, and checks what the user would get. Private files are written with
 * FileManager.xorStreamWithProgress under the test ISBN and read back through the video proxy or
 * an XorInputStream, so both sides of the XOR format meet in one test.
 */
package com.ixvavel.gapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import com.ixvavel.gapp.audio.AudioService;
import com.ixvavel.gapp.audio.model.AudioItem;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import android.widget.VideoView;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.storage.XorCipher;
import com.ixvavel.gapp.stream.XorInputStream;
import com.ixvavel.gapp.ui.VideoViewActivity;
import com.melnevex.buffet.R;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import melnevex.lib.ixvavel.activity.GImageViewActivity;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screens an article opens: the image viewer (double tap) and the video of a section (private file). */
@RunWith(RobolectricTestRunner.class)
public class ArticleMediaTest {
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // AppContainer is set up with the test application before each test, ahead of any screen
        // or service that reads it.
        AppContainer.getInstance().init(app);
    }

    @Test
    public void imageViewerShowsTheArticleImage() throws Exception {
        File image = new File(app.getFilesDir(), "Images/s1.png");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 64×32 bitmap compressed to PNG gives the viewer a real image to decode.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, GImageViewActivity.class).putExtra("url", "file://" + image.getPath());
        GImageViewActivity viewer = Robolectric.buildActivity(GImageViewActivity.class, intent).setup().get();
        android.view.ViewGroup content = (android.view.ViewGroup) viewer.findViewById(android.R.id.content);
        // The cast fails the test if anything but an ImageViewTouch is first in the viewer's
        // content frame.
        ImageViewTouch shown = (ImageViewTouch) content.getChildAt(0);
        assertNotNull(shown.getDrawable());
        // A width of 64 shows the decoded image is the file written above.
        assertEquals(64, shown.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void sectionAudioPlaysAndPausesWithBroadcasts() throws Exception {
        File audio = new File(app.getFilesDir(), "lanes/" + LaneJobsTest.ISBN + "/talk.mp3");
        audio.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(audio)) {
            // 64 zero bytes are enough, since the shadow player takes the media facts from
            // addMediaInfo and not from the file.
            out.write(new byte[64]);
        }
        // Registers a duration of 5000 ms and no preparation delay for this path; without it the
        // shadow player cannot use this source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AudioItem item = new AudioItem(); // as ArticleActivity.playAudio sends it
        item.setIsbn(LaneJobsTest.ISBN);
        item.setSectionName("section1.html");
        item.setAutoPlay(true);
        item.setPath(audio.getPath());
        item.setTitle("Chapter 1");
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.onStartCommand(new Intent(app, AudioService.class).setAction("START").putExtra("audio", item), 0, 1);
        // Runs the main looper's queued work so the item from START is playing before the toggle
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        service.onStartCommand(new Intent(app, AudioService.class).setAction("TOGGLE_PLAY"), 0, 2);
        List<String> actions = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            actions.add(sent.getAction());
        }
        assertTrue(actions.toString(), actions.contains("com.ixvavel.gapp.audio.broadcast.Started"));
        assertTrue(actions.toString(), actions.contains("com.ixvavel.gapp.audio.broadcast.Playing"));
        // Paused being the last broadcast shows the toggle acted on a playing item.
        assertEquals("com.ixvavel.gapp.audio.broadcast.Paused", actions.get(actions.size() - 1));
    }

    @Test
    public void privateVideoIsPlayedDecryptedThroughTheLocalProxy() throws Exception {
        byte[] video = new byte[150_000]; // more than the 100,000 XORed bytes of the format
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(video);
        String isbn = LaneJobsTest.ISBN;
        File stored = new File(app.getFilesDir(), "lanes/" + isbn + "/clip.mp4.private");
        // Stores the bytes encrypted under the ISBN as a .private file, the form the video screen
        // is given.
        assertTrue(new FileManager(app).xorStreamWithProgress(isbn, stored.getPath(), new ByteArrayInputStream(video), null));

        Intent intent = new Intent(app, VideoViewActivity.class).putExtra("isbn", isbn).putExtra("path", stored.getPath());
        ActivityController<VideoViewActivity> screen = Robolectric.buildActivity(VideoViewActivity.class, intent).setup();
        VideoViewActivity player = screen.get();
        String url = shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString();
        // The VideoView is given an HTTP URL on the loopback address instead of the file, so the
        // proxy hands out decrypted bytes.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // A full read must equal the plain bytes on both sides of the 100,000-byte boundary.
            assertArrayEquals(video, IOUtils.toByteArray(in));
        }
        connection = (HttpURLConnection) new URL(url).openConnection();
        // Starts inside the XORed part and runs past 100,000 into the plain part.
        connection.setRequestProperty("Range", "bytes=99990-");
        assertEquals(206, connection.getResponseCode());
        // 206 shows the range was honored; the body starts at byte 99,990, so its index 5 is byte
        // 99,995 of the original, still inside the XORed part.
        assertEquals(video[99_995], IOUtils.toByteArray(connection.getInputStream())[5]);

        screen.pause().stop().destroy(); // the player is left: the proxy's port is closed
        try {
            // Only a refused connection passes; any reply means the port is still open.
            new URL(url).openConnection().connect();
            fail("the proxy still serves " + url);
        } catch (ConnectException expected) {
        }
    }

    /** A private file read a byte at a time (as an image decoder reads its header) comes back decrypted. */
    @Test
    public void privateFileReadByteByByteIsDecrypted() throws Exception {
        File stored = new File(app.getFilesDir(), "lanes/" + LaneJobsTest.ISBN + "/s1.png.private");
        // Two bytes, 0x89 and 'P', as a PNG header starts, stored encrypted under the ISBN.
        assertTrue(new FileManager(app).xorStreamWithProgress(LaneJobsTest.ISBN, stored.getPath(), new ByteArrayInputStream(new byte[]{(byte) 0x89, 'P'}), null));
        try (InputStream in = new XorInputStream(new FileInputStream(stored), XorCipher.encodeValue(LaneJobsTest.ISBN))) {
            // read() returns the byte as 0 to 255, so 0x89 comes back as 137 and not as the
            // negative Java byte.
            assertEquals(0x89, in.read());
            assertEquals('P', in.read());
            // -1 after the two bytes shows the stream ends where the stored data ends.
            assertEquals(-1, in.read());
        }
    }
}
