/*
 * Builds the settings activity through Robolectric's full lifecycle and checks two things: which
 * shared-preferences file its preference manager uses, and that the close button ends the
 * activity.
 */
package melnevex.lib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import melnevex.lib.AppResources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen, started as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Test
    public void settingsUseTheAppSettingsFileAndClose() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("application_settings", activity.getPreferenceManager().getSharedPreferencesName());
        ((Button) activity.findViewById(AppResources.Id.close_button)).performClick();
        // isFinishing turns true once finish has been called, so this holds only if the click
        // handler calls it.
        assertTrue(activity.isFinishing());
    }
}
