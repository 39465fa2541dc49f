package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.melnevex.buffet.server.LocalServer;

import java.io.File;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ookbeeme.pdf.PdfIssueReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A magazine page with an interactive widget (issue M110-0001 of the local server: an image strip on page 2): while
 * the pages load, the widget's file is asked of the store and put on the device, and the viewer's page finds the
 * widget ready to place. The page view places it (PageView2.onInitView) only once the PDF page is decoded
 * (ui.custom.PDF), which PdfRenderer does not do under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPageTest {
    @Test
    public void widgetFileIsFetchedForItsPage() throws Exception {
        Intent started = PdfReaderTest.loadMagazine("M110-0001", "M110", "Open Road", 2);

        PdfIssueReader reader = (PdfIssueReader) AppContext.getInstance().getCurrentDownloader();
        PageInfo page = reader.getSortedPages().get(1);
        List<WidgetInfo> widgets = reader.getPListInfo().getPage(page.getSourcePageIndex()).getListWidget();
        assertEquals(1, widgets.size());
        // the widget files are fetched after the pages
        File file = AppUtils2.getDownloadFile(new File(page.getFilePath()).getParentFile(), "road-map.png");
        for (long end = System.currentTimeMillis() + 20000; !file.isFile() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(LocalServer.requests().toString(), LocalServer.requests().stream()
                .anyMatch(r -> r.startsWith("GET ") && r.contains("/M110-0001/content/asset/jpg/urls?id=road-map.png")));
        assertTrue(file.length() > 0);
        ImageScrollWidget strip = (ImageScrollWidget) widgets.get(0);
        assertEquals("road-map.png", strip.getListImageWidget().get(0).getImageFileName());

        Robolectric.buildActivity(ObViewerMainView.class, started).setup();
        strip.verifyWidget(page); // as the page view does before it places the strip (PageView2.onInitView)
        assertTrue(strip.isReady());
    }
}
