package melnevex.lib.ookbeeme.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.time.Duration;

import melnevex.lib.audio.player.PlaybackActivity;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.library.SortOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** My Library: a signed-in user's shelf, fetched from the server, shows its titles; tapping one opens its reader (a book) or the player (an audiobook). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class LibraryScreenTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void shelfShowsTitlesAndOpensBook() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "B201", ContentType.BOOK, "The Lighthouse Keeper");
        // the sort chosen in the sort dialog stays when the shelf is shown anew
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        shelf.showSortDialog();
        ListView sorts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sorts.performItemClick(sorts.getChildAt(SortOption.SORT_TITLE.getIndex()), SortOption.SORT_TITLE.getIndex(), 0);
        shelf.refreshView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SortOption.SORT_TITLE.getIndex(), shelf.getSortIndex());

        Intent reader = tap(home, list, "The Lighthouse Keeper");
        assertEquals(EPUBActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("targetFolder").contains("B201"));
    }

    @Test
    public void audiobookOpensPlayer() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "A401", ContentType.AUDIO, "Meadow Songs");
        assertEquals(PlaybackActivity.class.getName(), tap(home, list, "Meadow Songs").getComponent().getClassName());
    }

    /** Signs a new user in, adds the title (code) to the shelf on the server, shows My Library until it lists the row titled title. */
    public static RecyclerView shelfWith(FragmentActivity home, String code, ContentType type, String title) throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StorageManager.getRootDir(), 100000, 90000, 90000);
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        AccountFixture.signInNew(api, "shelf");
        if (code != null) {
            final Object[] box = new Object[1];
            api.setFlag(org.springframework.http.HttpMethod.PUT, code, type.getIntValue(), AccountFixture.into(box));
            assertEquals(Boolean.TRUE, AccountFixture.await(box));
        }

        ((HomeActivity) home).showLibrary();
        AccountFixture.await(() -> home.getSupportFragmentManager().findFragmentByTag("library") != null);
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        RecyclerView list = (RecyclerView) shelf.getView().findViewById(R.id.recyclerView);
        AccountFixture.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list gets its adapter after a second
            return row(list, title) != null;
        });
        assertTrue(title, row(list, title) != null);
        return list;
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the shelf's row titled title and returns the screen it starts. */
    public static Intent tap(FragmentActivity home, RecyclerView list, String title) throws Exception {
        row(list, title).performClick();
        AccountFixture.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        return shadowOf(home).getNextStartedActivity();
    }
}
