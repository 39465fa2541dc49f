package melnevex.lib.audio.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import melnevex.lib.AppResources;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioOfflineHelper;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The audiobook player: the screen binds MusicService, which plays the chapter; pause, next chapter. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private static final String KEY = "00112233445566778899aabbccddeeff0f1e2d3c4b5a69788796a5b4c3d2e1f0";

    @Test
    public void playsPausesAndSkips() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ObAudioUserData user = ObAudioUserData.find(UserManager.getInstance().getSession().getUser().getToken().getUserId(), 8, app);
        user.save(app);
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = (byte) (Integer.parseInt(KEY.substring(2 * i, 2 * i + 2), 16) ^ Integer.parseInt(KEY.substring(32 + 2 * i, 34 + 2 * i), 16));
        }
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        for (int n = 1; n <= 2; n++) {
            File file = new File(ContentFiles.getAudioDirectory("8"), n + ".oba");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(cipher.doFinal(new byte[4096]));
            }
            AudioChapter chapter = new AudioChapter(n, "http://127.0.0.1/files/audio/A8/" + n + ".oba", KEY);
            chapter.setTitle("Chapter " + n);
            chapter.setSize(file.length());
            new ObAudioChapterData(user, chapter).save(app);
        }
        Activity library = Robolectric.buildActivity(Activity.class).setup().get();
        AudioOfflineHelper.checkOfflineAudio(8, library, false, null);
        Intent open = shadowOf(library).getNextStartedActivity();

        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                service.onBind(new Intent(app, MusicService.class)));
        PlaybackActivity screen = Robolectric.buildActivity(PlaybackActivity.class, open).setup().get();
        idle();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        for (int i = 0; i < 200 && !service.isMediaPlaying(); i++) idle();
        assertTrue(service.isMediaPlaying());

        screen.findViewById(AppResources.Id.play_pause_button).performClick();
        idle();
        assertFalse(service.isMediaPlaying());

        screen.findViewById(AppResources.Id.next_button).performClick();
        for (int i = 0; i < 200 && service.getChapterIndex() != 1; i++) idle();
        assertEquals(1, service.getChapterIndex());
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
