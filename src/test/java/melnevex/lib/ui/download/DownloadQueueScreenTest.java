/*
 * Puts two items into the process-wide download queue singleton and hosts the queue fragment in a
 * bare FragmentActivity. It then forces the fragment's list to lay out and collects each row's
 * text in screen order. Header rows and item rows are told apart by whether a row has a title
 * view, so the collected strings mix section headers with item titles.
 */
package melnevex.lib.ui.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import melnevex.lib.AppResources;
import melnevex.lib.DownloadQueue;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The download queue screen, opened as the quick settings open it, lists what is waiting in the queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueScreenTest {

    @Test
    public void queueScreenListsActiveAndWaitingItems() {
        // The fragment reads this same singleton when it attaches, so the items must be queued
        // first.
        DownloadQueue.getInstance().addToQueue(new DownloadItem("Issue One", FileFormat.PDF), false);
        DownloadQueue.getInstance().addToQueue(new DownloadItem("Book Two", FileFormat.Epub), false);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DownloadQueueFragment fragment = new DownloadQueueFragment(false, true);
        // commitNow attaches the fragment synchronously, so its view exists when it is looked up
        // below.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();

        RecyclerView list = (RecyclerView) fragment.getView().findViewById(AppResources.Id.queueRecyclerView);
        // A RecyclerView creates no child rows until it is measured and laid out, and 480 by 800
        // pixels leaves room for both headers and both items.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View title = row.findViewById(AppResources.Id.queueItemTitle);
            rows.add(title != null ? ((TextView) title).getText().toString() : ((TextView) row).getText().toString());
        }
        // The first item queued is the one reported as downloading, so its header and row lead the
        // list.
        assertEquals("Downloading (1)", rows.get(0));
        assertEquals("Issue One", rows.get(1));
        assertTrue(rows.toString(), rows.contains("Waiting (1)") && rows.contains("Book Two"));
    }
}
