package melnevex.lib.v3.skilllane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.request.SpiceRequest;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.AppUtils2;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.client.ClientApi;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.skilllane.model.CourseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Play a chapter: the course player opens on the chosen chapter and plays its address; "next"
 * asks the server for the next chapter's stream and plays that.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseVideoTest {

    @Test
    public void playsTheChosenChapterThenTheNextFromTheServer() throws Exception {
        String base = TestServer.start(RuntimeEnvironment.getApplication());
        ClientApi client = UserManager.getInstance().getApi().getHistoryApi();
        String email = "course" + System.nanoTime() + "@example.com";
        run(client.registerAccount(email, "secret1", "Lee", "Viewer", "me", "test", "unspecified", null));
        AuthSession token = run(client.requestLoginWithCredentials(email, "secret1",
                AppUtils2.getDeviceAgent(), AppConfig.getInstance().getAppId())).getData();
        UserManager.getInstance().login(new UserSession(email), token, false);

        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        ArrayList<CourseItem> outline = new ArrayList<CourseItem>();
        outline.add(new CourseItem("1", "SL100", "Welcome", ""));
        outline.add(new CourseItem("2", "SL100", "First steps", ""));
        String first = base + "files/course/SL100/1.m3u8";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkillLaneActivityV2.class)
                .putExtra(SkillLaneActivityV2.EXTRA_COURSE_OUTLINE, outline)
                .putExtra(SkillLaneActivityV2.EXTRA_ID_VIDEO, "1")
                .putExtra(SkillLaneActivityV2.EXTRA_URL_VIDEO, first)
                .putExtra(SkillLaneActivityV2.EXTRA_TITLE_VIDEO, "A course");
        SkillLaneActivityV2 screen = Robolectric.buildActivity(SkillLaneActivityV2.class, intent).setup().get();
        idle(0);
        AudioPlayerFragment player = (AudioPlayerFragment) screen.getSupportFragmentManager()
                .findFragmentById(AppResources.Id.player_container);
        assertEquals(DataSource.toDataSource(first), last(players).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());
        assertEquals("01:00", ((TextView) screen.findViewById(AppResources.Id.duration_text)).getText().toString());

        screen.findViewById(AppResources.Id.next_button).performClick();
        idle(LocalServer.requests().size());
        assertTrue(LocalServer.requests().toString().contains("skilllane/course/SL100/chapter/2"));
        String second = player.currentMedia.toString();
        assertTrue(second, second.contains("SL100") && !second.equals(first));
        assertEquals(DataSource.toDataSource(second), last(players).getDataSource());
        assertEquals("First steps", ((TextView) screen.findViewById(AppResources.Id.chapter_name_text)).getText().toString());
    }

    private static ShadowMediaPlayer last(List<ShadowMediaPlayer> players) {
        return players.get(players.size() - 1);
    }

    /** Lets the main looper run until the server has had more requests than before and a second more. */
    private static void idle(int requestsBefore) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && LocalServer.requests().size() <= requestsBefore && requestsBefore > 0) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < 50; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static CallbackSpiceManager manager;

    private static <T> T run(SpiceRequest<T> request) throws InterruptedException {
        if (manager == null) {
            manager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
            manager.start(RuntimeEnvironment.getApplication());
        }
        final Object[] result = new Object[2];
        manager.execute(request, new ResponseCallback<T>() {
            @Override
            public void onSuccess(T data) {
                result[0] = data;
                result[1] = "ok";
            }

            @Override
            public void onFailure(ServiceError error) {
                result[1] = error.getCode() + " " + error.getMessage();
            }
        });
        long end = System.currentTimeMillis() + 20000;
        while (result[1] == null && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("ok", result[1]);
        @SuppressWarnings("unchecked") T data = (T) result[0];
        return data;
    }
}
