package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import melnevex.lib.AppContext;
import melnevex.lib.AppResources;
import melnevex.lib.AppUtils2;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ookbeeme.service.ReaderOpenJobsTest;
import melnevex.lib.ui.chooser.ChapterChooserDialog;
import melnevex.lib.ui.interactive.JavaScriptInterface;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.ui.custom.AutoResizeTextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The EPUB reader's jobs once the book is open (EPUBActivity as EpubOfflineLauncher starts it, book B201 of the
 * local server: "The Storm", then "Morning"): chapter buttons, the table of contents, the font panel, bookmarks.
 * The web view runs no script here, so each test checks the chapter page the reader hands to it.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubReaderTest {
    private static ActivityController<EPUBActivity> open() throws Exception {
        return Robolectric.buildActivity(EPUBActivity.class, ReaderOpenJobsTest.openEpub("B201", "The Lighthouse Keeper")).setup();
    }

    private static String page(EPUBActivity reader) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) reader.findViewById(AppResources.Id.webViewEpub)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void nextAndPreviousChapter() throws Exception {
        EPUBActivity reader = open().get();
        assertTrue(page(reader).contains("The Storm"));
        reader.findViewById(AppResources.Id.imgNextChapter).performClick();
        assertTrue(page(reader).contains("At first light"));
        reader.findViewById(AppResources.Id.imgNextChapter).performClick(); // the last chapter stays
        assertTrue(page(reader).contains("At first light"));
        reader.findViewById(AppResources.Id.imgPreviousChapter).performClick();
        assertTrue(page(reader).contains("The Storm"));
    }

    @Test
    public void tableOfContentsOpensTheChapterPicked() throws Exception {
        EPUBActivity reader = open().get();
        reader.findViewById(AppResources.Id.imgTableOfContent).performClick();
        ChapterChooserDialog toc = (ChapterChooserDialog) ShadowDialog.getLatestDialog();
        ListView chapters = (ListView) toc.findViewById(AppResources.Id.chapterList);
        assertEquals(2, chapters.getAdapter().getCount());
        // each row shows its contents entry's title (the book's chapters carry none of their own)
        assertEquals("Morning", ((TextView) chapters.getAdapter().getView(1, null, chapters).findViewById(AppResources.Id.chapterItemTitle)).getText().toString());
        shadowOf(chapters).performItemClick(1);
        assertTrue(page(reader).contains("At first light"));
        assertFalse(toc.isShowing());
    }

    @Test
    public void linkToAnotherChapterOpensIt() throws Exception {
        EPUBActivity reader = open().get();
        assertTrue(page(reader).contains("The Storm"));
        // a link in the chapter to the next chapter's file: the web view reports that file loaded
        WebView web = (WebView) reader.findViewById(AppResources.Id.webViewEpub);
        String folder = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(web).getWebViewClient().onPageFinished(web, folder + "chap2.html");
        assertTrue(page(reader).contains("At first light"));
    }

    @Test
    public void contentsOpenWhenTurnedAreShownAgain() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");   // read sideways, the contents open
        ActivityController<EPUBActivity> controller = open();
        controller.get().findViewById(AppResources.Id.imgTableOfContent).performClick();
        Dialog sideways = ShadowDialog.getLatestDialog();
        RuntimeEnvironment.setQualifiers("+port");   // the phone turned upright: the reader is built again
        EPUBActivity reader = controller.configurationChange().visible().get();
        ChapterChooserDialog toc = (ChapterChooserDialog) ShadowDialog.getLatestDialog();
        assertTrue(toc != sideways && toc.isShowing()); // the new reader's own
        ListView chapters = (ListView) toc.findViewById(AppResources.Id.chapterList);
        assertEquals("Morning", ((TextView) chapters.getAdapter().getView(1, null, chapters).findViewById(AppResources.Id.chapterItemTitle)).getText().toString());
        shadowOf(chapters).performItemClick(1);
        assertTrue(page(reader).contains("At first light"));
        int shown = ShadowDialog.getShownDialogs().size();
        RuntimeEnvironment.setQualifiers("+land");   // turned with no contents open: none is shown
        controller.configurationChange().visible();
        assertFalse(ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()).stream().anyMatch(d -> d instanceof ChapterChooserDialog));
    }

    @Test
    public void fontFaceAndSizeAreAppliedAndKept() throws Exception {
        ActivityController<EPUBActivity> controller = open();
        EPUBActivity reader = controller.get();
        assertTrue(page(reader).contains("font-family : sans-serif"));
        reader.findViewById(AppResources.Id.imgFont).performClick();
        // the panel's rows: Serif, Sans serif, Monospace, Angsima, ...
        ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).getChildAt(0).performClick();
        assertTrue(page(reader).contains("font-family : serif"));
        // the same panel's text sizes: 20 is a 120% text zoom
        reader.findViewById(AppResources.Id.imgFont).performClick();
        ViewGroup panel = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        panel.getChildAt(6 + 3).performClick();
        WebView web = (WebView) reader.findViewById(AppResources.Id.webViewEpub);
        assertEquals(120, web.getSettings().getTextZoom());
        reader = controller.recreate().get(); // turned round: the reader is built again from its saved state
        assertTrue(page(reader).contains("font-family : serif"));
        assertEquals(20, ((WebView) reader.findViewById(AppResources.Id.webViewEpub)).getSettings().getDefaultFontSize());
    }

    @Test
    public void bookmarkIsStoredAndListed() throws Exception {
        Intent started = ReaderOpenJobsTest.openEpub("B201", "The Lighthouse Keeper");
        ActivityController<EPUBActivity> controller = Robolectric.buildActivity(EPUBActivity.class, started).setup();
        controller.get().findViewById(AppResources.Id.imgBookmark).performClick();
        File file = new File(BookFileUtils.getFormatDir(FileFormat.Epub, "B201", AppContext.getSession().getUserKey()), EPUBActivity.FILE_BOOKMARK);
        JSONArray marks = new JSONArray(new String(AppUtils2.readFile(file, true)));
        assertEquals(1, marks.length());
        assertEquals(0, marks.getJSONObject(0).getInt("chapter"));
        controller.pause().stop().destroy();
        // opened again, the bookmark tab of the contents lists it
        EPUBActivity reader = Robolectric.buildActivity(EPUBActivity.class, started).setup().get();
        reader.findViewById(AppResources.Id.imgTableOfContent).performClick();
        ChapterChooserDialog toc = (ChapterChooserDialog) ShadowDialog.getLatestDialog();
        toc.findViewById(AppResources.Id.bookmarkTab).performClick(); // the tab row of the dialog
        assertEquals(1, ((ListView) toc.findViewById(AppResources.Id.chapterList)).getAdapter().getCount());
    }

    @Test
    public void imageTappedInTheChapterOpensInTheViewer() throws Exception {
        EPUBActivity reader = open().get();
        page(reader);
        WebView web = (WebView) reader.findViewById(AppResources.Id.webViewEpub);
        // the page script reports the tapped image by its src, relative to the chapter (the book's cover.png lies beside it)
        ((JavaScriptInterface) shadowOf(web).getJavascriptInterface("ookbeeinterface")).onClicImage("cover.png");
        Intent viewer = shadowOf(reader).getNextStartedActivity();
        assertEquals(EpubImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra(EpubImageViewer.KEY_PATH), new File(viewer.getStringExtra(EpubImageViewer.KEY_PATH)).isFile());
    }

    /** The top bar's chapter name: made smaller to fit a long name, at full size again for the next, short one. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as a device measures it
    public void chapterNameShrunkForALongNameGrowsBackForTheNext() throws Exception {
        RuntimeEnvironment.setQualifiers("xxhdpi");   // the bar's text is larger than the smallest size it may shrink to
        EPUBActivity reader = open().get();
        AutoResizeTextView chapter = (AutoResizeTextView) reader.findViewById(AppResources.Id.txtMaskChapter);
        float full = chapter.getTextSize();
        chapter.setText("The Night the Lamp Went Out Over the Northern Reef and the Boats Came Home");
        chapter.requestLayout();   // the bar laid out again, as the screen does when it changes
        page(reader);
        assertTrue(chapter.getTextSize() < full);
        reader.findViewById(AppResources.Id.imgNextChapter).performClick();
        chapter.requestLayout();
        page(reader);
        assertEquals("Morning", chapter.getText().toString());
        assertEquals(full, chapter.getTextSize(), 0);
        chapter.setMaxTextSize(full - 6);   // a most size set: the next name keeps to it
        reader.findViewById(AppResources.Id.imgPreviousChapter).performClick();
        chapter.requestLayout();
        page(reader);
        assertEquals(full - 6, chapter.getTextSize(), 0);
    }

    /** A name too long even at the smallest size keeps the lines that fit at that size, cut with "...". */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // text measured as a device measures it
    public void nameTooLongEvenAtTheSmallestSizeIsCutWhereItsLinesRunOut() {
        RuntimeEnvironment.setQualifiers("xxhdpi");   // the text starts larger than the smallest size
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoResizeTextView name = new AutoResizeTextView(activity);
        String chapter = "The Night the Lamp Went Out Over the Northern Reef and the Boats Came Home Through the Fog, One by One";
        name.setText(chapter);
        activity.setContentView(name, new ViewGroup.LayoutParams(400, 60));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(name.getMinTextSize(), name.getTextSize(), 0);
        String shown = name.getText().toString();
        assertTrue(shown, shown.endsWith("...") && chapter.startsWith(shown.substring(0, shown.length() - 3)));
        assertEquals(shown, 2, name.getLayout().getLineCount());   // two lines of 20 px fit in 60 px
    }

    @Test
    public void pageFillsTheScreenAndTheControlsHaveRoomUprightAndSideways() throws Exception {
        ActivityController<EPUBActivity> controller = open();
        pageAndControlsHaveRoom(controller.get());
        RuntimeEnvironment.setQualifiers("+land");   // the phone turned
        controller.configurationChange().visible();   // the reader is built again, and shown as a device shows it
        pageAndControlsHaveRoom(controller.get());
    }

    private static void pageAndControlsHaveRoom(EPUBActivity reader) {
        shadowOf(Looper.getMainLooper()).idle();
        View screen = reader.findViewById(android.R.id.content);
        View page = reader.findViewById(AppResources.Id.layoutContent);
        View web = reader.findViewById(AppResources.Id.webViewEpub);
        String size = screen.getWidth() + "x" + screen.getHeight();
        assertTrue(size, screen.getWidth() > 0 && screen.getHeight() > 0);
        assertEquals(size, page.getWidth() + "x" + page.getHeight());
        // a web view takes no frame here (its provider does that), so its measured size is what the layout gives it
        assertEquals(size, web.getMeasuredWidth() + "x" + web.getMeasuredHeight());
        for (int id : new int[]{AppResources.Id.imgNextChapter, AppResources.Id.imgPreviousChapter, AppResources.Id.imgTableOfContent,
                AppResources.Id.imgBookmark, AppResources.Id.imgFont, AppResources.Id.imgBrightness}) {
            View control = reader.findViewById(id);
            Rect shown = new Rect();
            assertTrue(reader.getResources().getResourceEntryName(id) + " " + control.getWidth() + "x" + control.getHeight(),
                    control.getWidth() > 0 && control.getHeight() > 0 && control.getGlobalVisibleRect(shown)
                            && shown.width() == control.getWidth() && shown.height() == control.getHeight());
        }
    }
}
