package melnevex.lib.v3.skilllane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnevex.buffet.server.LocalServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.ookbeeme.detail.LibraryScreenTest;
import melnevex.lib.ookbeeme.dialog.AccountFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Open a course from the library and play a chapter: the account's free course is on the shelf; a tap opens
 * the course player on its first chapter and plays its stream; a chapter picked in the outline is asked of
 * the server and played.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the home screen's tab strips settle only with real graphics
public class CourseVideoTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();
    }

    @Test
    public void opensTheCourseAndPlaysThePickedChapter() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        Intent intent = courseFromShelf(players);
        assertEquals(SkillLaneActivityV2.class.getName(), intent.getComponent().getClassName());
        String first = LocalServer.url("files") + "course/SL100/1.wav";
        SkillLaneActivityV2 screen = Robolectric.buildActivity(SkillLaneActivityV2.class, intent).setup().get();
        idle(0);
        assertEquals(DataSource.toDataSource(first), last(players).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());
        assertEquals("01:00", text(screen, AppResources.Id.duration_text));
        assertEquals("Lines and shapes", text(screen, AppResources.Id.chapter_name_text));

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
        assertEquals(DataSource.toDataSource(LocalServer.url("files") + "course/SL100/2.wav"), last(players).getDataSource());
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void theLastLessonEndsPausedAfterTheFirstGoesOnToIt() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        Intent intent = courseFromShelf(players);
        SkillLaneActivityV2 screen = Robolectric.buildActivity(SkillLaneActivityV2.class, intent).setup().get();
        idle(0);
        int before = LocalServer.requests().size();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idle(before);
        assertEquals(DataSource.toDataSource(LocalServer.url("files") + "course/SL100/2.wav"), last(players).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());

        // The end of the last lesson leaves it paused, with the play icon; one tap plays it again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        idle(0);
        ImageView button = (ImageView) screen.findViewById(AppResources.Id.play_pause_button);
        assertEquals(AppResources.DrawableIds.player_button_paused, Shadows.shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        idle(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, last(players).getState());
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void aRebuiltCourseScreenPlaysTheChapterOnce() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        Intent intent = courseFromShelf(players);
        ActivityController<SkillLaneActivityV2> controller = Robolectric.buildActivity(SkillLaneActivityV2.class, intent).setup();
        idle(0);
        SkillLaneActivityV2 screen = controller.recreate().get();
        idle(0);
        // rebuilt from its saved state, the screen keeps its one player
        int playing = 0;
        for (ShadowMediaPlayer player : players) {
            playing += player.getState() == ShadowMediaPlayer.State.STARTED ? 1 : 0;
        }
        assertEquals(1, playing);
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Signs in, taps the free course on the shelf and gives the intent it sends; {@code players} gets each player made. */
    private static Intent courseFromShelf(List<ShadowMediaPlayer> players) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A spinner tells its listener of a selection only when it changes, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        FragmentActivity home = AccountFixture.home();
        return LibraryScreenTest.tap(home, LibraryScreenTest.shelfWith(home, "Sketching Basics", null), "Sketching Basics");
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
