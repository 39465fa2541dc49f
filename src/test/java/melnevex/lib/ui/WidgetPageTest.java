package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.melnevex.buffet.server.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.R;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ookbeeme.pdf.PdfIssueReader;
import melnevex.lib.ui.custom.PDF;
import melnevex.lib.ui.custom.ThumbnailGridListener;
import melnevex.lib.ui.interactive.InteractivePageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A magazine page with an interactive widget (issue M110-0001 of the local server: an image strip on page 2): while
 * the pages load, the widget's file is asked of the store and put on the device, and the viewer's page finds the
 * widget ready to place; once the page is decoded, its page view fits it and places the widget. PdfRenderer decodes
 * no page under Robolectric, so the decoded page (ui.custom.PDF) is handed over as PDFViewInfo.setupPDF does.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetPageTest {
    @Test
    public void widgetFileIsFetchedAndPlacedOnItsPage() throws Exception {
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

        // on a phone the page's background is cached as it loads; turned to, the page is decoded
        try (FileOutputStream out = new FileOutputStream(PdfIssueLoader.getBgCacheFile(new File(page.getFilePath())))) {
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ObViewerMainView viewer = Robolectric.buildActivity(ObViewerMainView.class, started).setup().get();
        ScrollPager pager = (ScrollPager) viewer.findViewById(R.id.scroll_view);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        PageRenderView view = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            PageRenderView v = ((ThumbnailGridListener) pager.getChildAt(i)).getPageView();
            if (v.pdfInfo.getPageInfo().getSourcePageIndex() == page.getSourcePageIndex()) view = v;
        }
        java.lang.reflect.Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        PDF pdf = (PDF) unsafe.getType().getMethod("allocateInstance", Class.class).invoke(unsafe.get(null), PDF.class); // a decoded 300x400 page
        java.lang.reflect.Field width = PDF.class.getDeclaredField("pdfWidth"), height = PDF.class.getDeclaredField("pdfHeight");
        width.setAccessible(true);
        height.setAccessible(true);
        width.setInt(pdf, 300);
        height.setInt(pdf, 400);
        view.pdfInfo.setPDF(pdf); // as PDFViewInfo.setupPDF's runner does once the page is decoded
        view.onPdfReady(view.pdfInfo);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.overlayLayer.getChildCount() == 1 && view.overlayLayer.getChildAt(0) instanceof InteractivePageView);
    }
}
