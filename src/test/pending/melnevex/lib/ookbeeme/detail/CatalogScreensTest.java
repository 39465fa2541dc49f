package melnevex.lib.ookbeeme.detail;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnevex.buffet.TestServer;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.DetailFragmentActivity;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.session.SessionHolder;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The store screens as the home screen opens them, against the local server: the Discover tabs
 * with their item groups, Explore by category, and a magazine's detail page.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogScreensTest {

    private HomeActivity home;

    @Before
    public void startHome() {
        TestServer.start(RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void discoverShowsTheCatalogGroups() {
        home.showDiscover(ContentType.MAGAZINE);
        assertNotNull(awaitText(home, "New issues"));      // a magazine group of the local catalog
        assertNotNull(awaitText(home, "Garden Days"));     // one of its titles
    }

    @Test
    public void exploreListsTheCategories() {
        home.openDrawerPage(ContentType.MAGAZINE);
        assertNotNull(awaitText(home, "Home and garden"));   // a magazine category of the local catalog
        assertNotNull(awaitText(home, "Travel"));
    }

    @Test
    public void itemDetailShowsTheMagazine() {
        MagazineInfo info = new MagazineInfo();
        info.setMagazineCode("M100");
        SessionHolder.getInstance().getUser().showMagazineDetail(ContentType.MAGAZINE.getIntValue(), "M100", info);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertNotNull(started);
        Activity detail = Robolectric.buildActivity(DetailFragmentActivity.class, started).setup().get();
        assertNotNull(awaitText(detail, "Garden Days"));
        assertNotNull(awaitText(detail, "Greenleaf Press"));
    }

    /** Runs the main looper until a view shows text containing {@code text} (up to 10 s). */
    private static TextView awaitText(Activity activity, String text) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = findText(activity.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
