/*
 * Starts the course outline screen with three chapters and chapter 0 playing, checks that the list
 * shows all three, then clicks the third row and expects the screen to finish with RESULT_OK and
 * index 2 in its result intent.
 */
package melnevex.lib.v3.skilllane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import java.util.ArrayList;
import melnevex.lib.AppResources;
import melnevex.lib.v3.skilllane.model.CourseItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The course outline screen: lists the chapters and hands the tapped one back to the player. */
@RunWith(RobolectricTestRunner.class)
public class CourseOutlineTest {

    @Test
    public void tappingAnotherChapterReturnsItsIndex() {
        // Three chapters means adapter positions 0 to 2, so position 2 below is the last row.
        ArrayList<CourseItem> items = new ArrayList<CourseItem>();
        items.add(new CourseItem("1", "v1", "Welcome", ""));
        items.add(new CourseItem("2", "v2", "First steps", ""));
        items.add(new CourseItem("3", "v3", "Wrap-up", ""));
        Intent intent = new Intent().putExtra(SkillLaneCourseOutline.EXTRA_COURSE_OUTLINE, items)
                .putExtra(SkillLaneCourseOutline.EXTRA_PLAYING_POSITION, 0);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the lookups below.
        SkillLaneCourseOutline screen = Robolectric.buildActivity(SkillLaneCourseOutline.class, intent).setup().get();

        RecyclerView list = (RecyclerView) screen.findViewById(AppResources.Id.course_outline_list);
        // RecyclerView creates view holders only after measure and layout, so without these two
        // calls findViewHolderForAdapterPosition would find no holder to click.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        assertEquals(3, list.getAdapter().getItemCount());
        // Position 2 is not the playing position 0, which is the case the test name describes.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();

        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(2, shadow.getResultIntent().getIntExtra(SkillLaneCourseOutline.EXTRA_INDEX_RESULT, -1));
    }
}
