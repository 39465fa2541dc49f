/*
 * Robolectric tests of the help screens. The FAQ activity's web view must load a URL containing
 * "/me/", and the Toolbar view must copy a plain colour background onto its inner container. The
 * support activity must upload a picked image, show it in its preview row, post the typed report
 * and show the thank-you fragment. The report test needs the local test server started and an
 * account signed in before the support activity is built. It waits on background work with
 * AccountFixture.await before each assertion that depends on it.
 */
package melnevex.lib.ookbeeme.helpshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.dialog.AccountFixture;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Help: the FAQ screen opens the FAQ page; a problem report typed on the support screen, with a picked image uploaded
 * to the report server's upload target, is previewed, sent and thanked for.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void faqScreenOpensTheFaqPage() {
        FaqWebViewActivity faq = Robolectric.buildActivity(FaqWebViewActivity.class).setup().get();
        WebView page = (WebView) faq.findViewById(R.id.webView_faq);
        // The shadow reports the URL the WebView was last asked to load, and only a substring is
        // checked, so any host or query around "/me/" passes.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/me/"));
    }

    /** A layout that gives the help toolbar a plain colour as its background gets that colour behind its header. */
    @Test
    public void toolbarTakesAColourBackground() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The attribute set is built by hand instead of coming from a layout file; "#ff336699"
        // carries alpha, so getColor below must return exactly 0xff336699.
        Toolbar toolbar = new Toolbar(screen, Robolectric.buildAttributeSet().addAttribute(android.R.attr.background, "#ff336699").build());
        // The cast needs Toolbar to set a ColorDrawable on the container for a colour attribute;
        // any other drawable type throws ClassCastException here instead of failing the assertion.
        ColorDrawable header = (ColorDrawable) toolbar.findViewById(R.id.relativeLayout_mainContainer).getBackground();
        assertEquals(0xff336699, header.getColor());
    }

    @Test
    public void problemReportWithAnImageReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Order matters: server first, then the manager, then the sign-in, so that the support
        // activity built afterwards works with a signed-in session.
        TestServer.start(app);
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        AccountFixture.signIn(api, "Ann");
        HelpShiftActivity support = Robolectric.buildActivity(HelpShiftActivity.class).setup().get();
        // Permissions are granted before the camera icon is clicked, so that the click can start
        // the picker whose intent is answered below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        support.findViewById(R.id.imageView_helpshift_camera).performClick();
        File image = new File(app.getCacheDir(), "page3.jpg");
        // The same twelve text bytes are compared at the end with what the upload URL serves, so
        // the file need not be a real JPEG.
        byte[] bytes = "a blank page".getBytes(StandardCharsets.UTF_8);
        Files.write(image.toPath(), bytes);
        // Answers the intent the click started as if the user had chosen the file: RESULT_OK with
        // the file's URI as data. If the click started nothing, getNextStartedActivityForResult
        // returns null and this line throws.
        shadowOf(support).receiveResult(shadowOf(support).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        // uploaded, the picked image shows in the preview row
        RecyclerView picked = (RecyclerView) support.findViewById(R.id.recyclerView_previewPickedFile);
        // The upload runs in the background, so await polls until the preview adapter holds
        // exactly one item; the assertion's message lists the server's requests to show what was
        // sent.
        AccountFixture.await(() -> picked.getAdapter().getItemCount() == 1);
        assertTrue(LocalServer.requests().toString(), picked.getAdapter().getItemCount() == 1);

        ((EditText) support.findViewById(R.id.editText_helpshift_name)).setText("Ann");
        ((EditText) support.findViewById(R.id.editText_helpshift_email)).setText("ann@example.com");
        ((EditText) support.findViewById(R.id.editText_helpshift_phone_number)).setText("0800000000");
        ((EditText) support.findViewById(R.id.editText_helpshift_subject)).setText("Pages missing");
        ((EditText) support.findViewById(R.id.editText_helpshift)).setText("Page 3 stays blank.");
        support.findViewById(R.id.post_button).performClick();
        // Runs the main looper's pending tasks so that the preview fragment is added before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();

        HelpShiftPreviewFragment preview = (HelpShiftPreviewFragment) support.getSupportFragmentManager()
                .findFragmentByTag(HelpShiftPreviewFragment.class.getName());
        preview.getView().findViewById(R.id.ll_send_button).performClick();
        // The thank-you fragment lives in the preview's child fragment manager (see thanks), so
        // the wait polls there, not in the activity's manager.
        AccountFixture.await(() -> thanks(preview) != null);
        assertTrue(LocalServer.requests().toString(), thanks(preview) != null);
        boolean sent = false;
        // Any logged request that starts with POST and contains "/report" counts; a single match
        // is enough.
        for (String request : LocalServer.requests()) {
            sent |= request.startsWith("POST") && request.contains("/report");
        }
        assertTrue(sent);
        // the report's image is the uploaded page
        String url = support.getSelectedMedia().get(0).getUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(bytes, IOUtils.toByteArray(in));
        }
    }

    private static Fragment thanks(HelpShiftPreviewFragment preview) {
        // Returns null until the preview adds FinishHelpshiftFragment under its class name as tag.
        return preview.getChildFragmentManager().findFragmentByTag(FinishHelpshiftFragment.class.getName());
    }
}
