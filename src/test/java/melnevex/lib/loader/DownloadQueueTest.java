package melnevex.lib.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import melnevex.lib.DownloadQueue;
import melnevex.lib.IssueDownloader;
import melnevex.lib.format.DownloadItem;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ui.touch.model.FormatSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The content download queue runs one download at a time: a failed one leaves the queue and the next
 * starts; a stopped one gets a fresh downloader and starts again; removing the running one stops it;
 * one that finishes hands on to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadQueueTest {

    static class Loader extends IssueDownloader {
        int starts;

        @Override
        public IssueDownloader createNext() {
            return new Loader();
        }

        @Override
        public void start() {
            starts++;
            setState(LoadState.LoadPage);
        }

        void finish() { // as the content loaders end a download
            setState(LoadState.Finished);
            notifyPrepared();
        }

        @Override
        public FileFormat getCode() {
            return FileFormat.PDF;
        }

        @Override
        public FormatSource getIssue() {
            return null;
        }
    }

    @Test
    public void runsOneAtATimeThroughFailureStopAndRemoval() {
        DownloadQueue queue = new DownloadQueue();
        Loader a = new Loader(), b = new Loader(), c = new Loader();
        DownloadItem itemA = new DownloadItem("A", null, a, FileFormat.PDF);
        DownloadItem itemB = new DownloadItem("B", null, b, FileFormat.PDF);
        DownloadItem itemC = new DownloadItem("C", null, c, FileFormat.PDF);
        queue.addItem(itemA);
        queue.addItem(itemB);
        queue.addItem(itemC);
        assertEquals(1, a.starts);
        assertEquals(0, b.starts);

        a.setState(IssueDownloader.LoadState.Failed);
        queue.requestProcess(); // what a downloader calls when it has ended
        assertEquals(Arrays.asList(itemA), queue.getAllItems());
        assertEquals(1, b.starts);

        queue.stopCurrent();
        assertTrue(b.isStopped());
        Loader fresh = (Loader) itemB.getBook();
        assertNotSame(b, fresh);
        queue.startDownloading();
        assertEquals(1, fresh.starts);

        queue.removeItem(new DownloadItem("B", null, null, FileFormat.PDF));
        assertTrue(fresh.isStopped());
        assertEquals(1, c.starts);
        assertEquals(Arrays.asList(itemC), queue.getPendingItems());

        Loader d = new Loader();
        queue.addItem(new DownloadItem("D", null, d, FileFormat.PDF));
        c.finish();
        assertEquals(1, d.starts);
    }

    @Test
    public void failedDownloadAddedAgainStartsWithAFreshDownloader() {
        DownloadQueue queue = new DownloadQueue();
        Loader a = new Loader();
        queue.addItem(new DownloadItem("A", null, a, FileFormat.PDF));
        a.setState(IssueDownloader.LoadState.Failed);
        DownloadItem again = new DownloadItem("A", null, a, FileFormat.PDF); // as the PDF and EPUB loaders re-add it
        queue.addItem(again);
        assertNotSame(a, again.getBook());
        assertEquals(1, ((Loader) again.getBook()).starts);
    }

    @Test
    public void runningDownloadAddedAgainIsStoppedBeforeTheNextStarts() {
        DownloadQueue queue = new DownloadQueue();
        Loader a = new Loader(), b = new Loader();
        DownloadItem itemA = new DownloadItem("A", null, a, FileFormat.PDF);
        queue.addItem(itemA);
        queue.addItem(new DownloadItem("B", null, b, FileFormat.PDF));
        queue.addItem(itemA); // A is still downloading: it goes behind B
        assertEquals(1, b.starts);
        assertTrue(a.isStopped());
    }
}
