package melnevex.lib.ookbeeme.helpshift;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.EditText;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Help: the FAQ screen opens the FAQ page; a problem report typed on the support screen is previewed, sent and thanked for. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void faqScreenOpensTheFaqPage() {
        FaqWebViewActivity faq = Robolectric.buildActivity(FaqWebViewActivity.class).setup().get();
        WebView page = (WebView) faq.findViewById(R.id.webView_faq);
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("/me/"));
    }

    @Test
    public void problemReportReachesTheServer() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
        HelpShiftActivity support = Robolectric.buildActivity(HelpShiftActivity.class).setup().get();
        ((EditText) support.findViewById(R.id.editText_helpshift_name)).setText("Ann");
        ((EditText) support.findViewById(R.id.editText_helpshift_email)).setText("ann@example.com");
        ((EditText) support.findViewById(R.id.editText_helpshift_phone_number)).setText("0800000000");
        ((EditText) support.findViewById(R.id.editText_helpshift_subject)).setText("Pages missing");
        ((EditText) support.findViewById(R.id.editText_helpshift)).setText("Page 3 stays blank.");
        support.findViewById(R.id.post_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        HelpShiftPreviewFragment preview = (HelpShiftPreviewFragment) support.getSupportFragmentManager()
                .findFragmentByTag(HelpShiftPreviewFragment.class.getName());
        preview.getView().findViewById(R.id.ll_send_button).performClick();
        long end = System.currentTimeMillis() + 20000;
        while (thanks(preview) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(LocalServer.requests().toString(), thanks(preview) != null);
        boolean sent = false;
        for (String request : LocalServer.requests()) {
            sent |= request.startsWith("POST") && request.contains("/report");
        }
        assertTrue(sent);
    }

    private static Fragment thanks(HelpShiftPreviewFragment preview) {
        return preview.getChildFragmentManager().findFragmentByTag(FinishHelpshiftFragment.class.getName());
    }
}
