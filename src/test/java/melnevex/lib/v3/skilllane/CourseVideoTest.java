package melnevex.lib.v3.skilllane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.v3.skilllane.model.CourseItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Play a chapter: the course player opens on the chosen chapter and plays its address; a chapter
 * picked in the outline is asked of the server.
 */
@RunWith(RobolectricTestRunner.class)
public class CourseVideoTest {

    @Test
    public void playsTheChosenChapterAndAsksTheServerForThePickedOne() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());

        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A spinner tells its listener of a selection only when it changes, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");

        ArrayList<CourseItem> outline = new ArrayList<CourseItem>();
        outline.add(new CourseItem("1", "SL100", "Welcome", ""));
        outline.add(new CourseItem("2", "SL100", "First steps", ""));
        String first = LocalServer.url("files") + "course/SL100/1.m3u8";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkillLaneActivityV2.class)
                .putExtra(SkillLaneActivityV2.EXTRA_COURSE_OUTLINE, outline)
                .putExtra(SkillLaneActivityV2.EXTRA_ID_VIDEO, "1")
                .putExtra(SkillLaneActivityV2.EXTRA_URL_VIDEO, first)
                .putExtra(SkillLaneActivityV2.EXTRA_TITLE_VIDEO, "A course");
        SkillLaneActivityV2 screen = Robolectric.buildActivity(SkillLaneActivityV2.class, intent).setup().get();
        idle(0);
        assertEquals(DataSource.toDataSource(first), last(players).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());
        assertEquals("01:00", text(screen, AppResources.Id.duration_text));
        assertEquals("Welcome", text(screen, AppResources.Id.chapter_name_text));

        // The outline opens on the chapter playing; picking another asks the server for its stream.
        screen.findViewById(AppResources.Id.outline_button).performClick();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        Intent opened = shadow.getNextStartedActivityForResult().intent;
        assertEquals(SkillLaneCourseOutline.class.getName(), opened.getComponent().getClassName());
        assertEquals(0, opened.getIntExtra(SkillLaneCourseOutline.EXTRA_PLAYING_POSITION, -1));
        int before = LocalServer.requests().size();
        shadow.receiveResult(opened, Activity.RESULT_OK,
                new Intent().putExtra(SkillLaneCourseOutline.EXTRA_INDEX_RESULT, 1));
        idle(before);
        assertTrue(LocalServer.requests().toString(),
                LocalServer.requests().toString().contains("/skilllane/course/SL100/chapter/2"));
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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
}
