package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListView;

import com.melnevex.buffet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Settings hub: the drawer's settings entry opens the hub with its account, preferences, information and follow-us groups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class SettingsHubTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void drawerOpensTheSettingsHub() throws Exception {
        FragmentActivity home = AccountFixture.home();
        QuickSettingFragment hub = AccountFixture.settingsHub(home);
        ExpandableListView groups = (ExpandableListView) hub.getView().findViewById(R.id.setting_expandableListView);
        assertEquals(4, groups.getExpandableListAdapter().getGroupCount());
    }
}
