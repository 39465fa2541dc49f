package com.melnevex.buffet;

import melnevex.lib.ookbeeme.dialog.AccountFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.ListView;

import java.time.Duration;

import melnevex.lib.ookbeeme.item.CategoryItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The app starts from the manifest's launcher to the home screen with its drawer, and a link opens its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class HomeScreenTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    private Activity launch(Uri link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(link);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // a first run has the screen measured before the home screen opens
        Intent checker = shadowOf(splash).getNextStartedActivity();
        assertEquals("melnevex.lib.ui.CheckerScreenActivity", checker.getComponent().getClassName());
        shadowOf(splash).receiveResult(checker, Activity.RESULT_OK, null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets animations (the drawer's slide) run: they advance as the window is drawn. */
    private static void settle(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void startsToHomeScreenWithDrawer() throws Exception {
        Activity home = launch(null);
        assertEquals("melnevex.lib.ookbeeme.acitivity.HomeActivity", home.getClass().getName());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.btnMenu).performClick();
        settle(home);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // the drawer lists the menu (MainMenu) and its entries open their screens
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        assertTrue(menu.getAdapter().getCount() > 5);
        int userGuide = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof CategoryItem && home.getString(R.string.User_Guide).equals(((CategoryItem) item).getTitle())) {
                userGuide = i;
            }
        }
        menu.performItemClick(menu, userGuide, userGuide);
        settle(home);
        assertEquals("melnevex.lib.ookbeeme.activity.dialog.UserGuideActivityDialog",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // the store's first screen: Discover
        assertNotNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("discover"));
        // "My Library" shows the shelf
        menu.performItemClick(menu, 1, 1);
        settle(home);
        assertEquals("melnevex.lib.ookbeeme.detail.MyShelfFragment",
                ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("library").getClass().getName());
    }

    @Test
    public void bookLinkOpensItsDetailScreen() throws Exception {
        Activity home = launch(Uri.parse("melnevexme://b/B200"));
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals("melnevex.lib.ookbeeme.acitivity.DetailFragmentActivity", detail.getComponent().getClassName());
        assertEquals("B200", detail.getStringExtra("MAGAZINE_NAME_KEY"));
        assertEquals(1, detail.getIntExtra("TYPE_KEY", 0));
    }
}
