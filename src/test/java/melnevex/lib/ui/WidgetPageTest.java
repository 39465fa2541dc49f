package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.melnevex.buffet.server.LocalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils;
import melnevex.lib.AppUtils2;
import melnevex.lib.PdfIssueLoader;
import melnevex.lib.R;
import melnevex.lib.data.PListInfo;
import melnevex.lib.data.PageInfo;
import melnevex.lib.data.ui.ImageScrollWidget;
import melnevex.lib.data.ui.SlideshowButton;
import melnevex.lib.data.ui.WidgetInfo;
import melnevex.lib.ookbeeme.pdf.PdfIssueReader;
import melnevex.lib.ui.custom.PDF;
import melnevex.lib.ui.custom.ThumbnailGridListener;
import melnevex.lib.ui.interactive.InteractivePageView;
import melnevex.lib.ui.interactive.SlideView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        InteractivePageView placed = (InteractivePageView) view.overlayLayer.getChildAt(0);
        for (long end = System.currentTimeMillis() + 20000; !placed.isPlaying() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(placed.isPlaying());   // its image loaded, the widget is ready to draw
    }

    /** A slideshow shown on a page drawn at twice its size gets a button as big as its frame at that size. */
    @Test
    public void slideshowButtonIsSizedWithItsPage() throws Exception {
        PListXMLParser parser = new PListXMLParser();
        parser.initParser();
        PListXMLHandler handler = new PListXMLHandler();
        parser.setHandler(handler);
        parser.parse("<plist version=\"1.0\"><dict><key>Pages</key><array><dict><key>SourcePageIndex</key><integer>0</integer>"
                + "<key>Widgets</key><array><dict><key>WidgetType</key><string>SlideshowButton</string>"
                + "<key>Frame</key><string>{40,300,100,50}</string><key>PopupStyle</key><integer>2</integer></dict></array></dict></array></dict></plist>");
        SlideshowButton slideshow = (SlideshowButton) new PListInfo((Dict) handler.getPlist().getRootElement()).getPage(0).getListWidget().get(0);
        Context context = RuntimeEnvironment.getApplication();
        PageInfo page = new PageInfo(new JSONObject().put("FilePath", new File(context.getFilesDir(), "page_0.pdf").getPath()));
        // placed as a page view places an inline slideshow, with the page's scale
        SlideView slide = new SlideView(context, slideshow, page, new Handler(Looper.getMainLooper()), null, 2f, 0, 0, null);
        View button = slide.getChildAt(0);
        int edge = AppUtils.dpToPixels(3, context);
        assertEquals(200 + edge, button.getLayoutParams().width);
        assertEquals(100 + edge, button.getLayoutParams().height);
    }
}
