package melnevex.lib.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.melnevex.buffet.AppConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import melnevex.lib.util.LanguagePreferences;
import melnevex.lib.v3.app.AppConfig;

/** The app starts with its configuration set: ids, scheme, version, language, the activity in front. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void configIsSetAtStart() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig config = AppConfig.getInstance();
        assertSame(app, config.getApplication());
        assertEquals("ME_102", config.getAppId());
        assertEquals("melnevexme", config.getAppSecret());
        assertEquals(AppConstants.VERSION_NAME, config.getVersionName());
        assertFalse(config.isAppIdChanged());

        assertEquals("en", config.getUserKey());
        new LanguagePreferences().setLanguage(app, "th");
        assertEquals("th", config.getUserKey());

        config.setAppCode("CORP_7");
        assertTrue(config.isAppIdChanged());

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertSame(activity, config.getActivity());
    }
}
