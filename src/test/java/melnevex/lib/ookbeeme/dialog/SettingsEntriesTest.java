package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.detail.AboutFragment;
import melnevex.lib.ookbeeme.detail.DeviceManagerDialogFragment;
import melnevex.lib.ookbeeme.detail.StorageUsageFragment;
import melnevex.lib.ookbeeme.dialog2.CloseDelayDialog;
import melnevex.lib.ookbeeme.panel.HelpPanel;
import melnevex.lib.v3.storage.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The settings hub's entries, each chosen in the hub the drawer opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class SettingsEntriesTest {

    @Test
    public void preferencesOpenAndParentalControlIsSet() throws Exception {
        FragmentActivity home = AccountFixture.home();
        QuickSettingFragment hub = hub(home);

        Fragment storage = choose(hub, R.string.Storage_Usage);
        assertTrue(storage instanceof StorageUsageFragment);
        TextView used = (TextView) storage.getView().findViewById(R.id.txt_used);
        AccountFixture.await(() -> used.getText().toString().endsWith("B"));
        assertTrue(used.getText().toString(), used.getText().toString().endsWith("B"));
        hub.closeCurrentFragment();
        assertTrue(choose(hub, R.string.Reading_Preferences) instanceof HelpPanel);
        hub.closeCurrentFragment();

        Fragment parental = choose(hub, R.string.parental_control);
        assertTrue(parental instanceof CloseDelayDialog);
        parental.getView().findViewById(R.id.checkbox_under_17).performClick();
        assertTrue(AppSettings.isParentalControlEnabled(home));
    }

    @Test
    public void informationShowsAboutAndRateOpensTheStorePage() throws Exception {
        FragmentActivity home = AccountFixture.home();
        QuickSettingFragment hub = hub(home);

        Fragment about = choose(hub, R.string.About);
        assertTrue(about instanceof AboutFragment);
        String version = ((TextView) about.getView().findViewById(R.id.txt_ver)).getText().toString();
        assertTrue(version, version.matches(".+ \\(\\d+\\)"));
        hub.closeCurrentFragment();

        choose(hub, R.string.Help).getView().findViewById(R.id.layout_submenu_email).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(home).getNextStartedActivity().getAction());
        hub.closeCurrentFragment();

        choose(hub, R.string.Rate_the_App);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
    }

    private static QuickSettingFragment hub(FragmentActivity home) {
        DrawerManager.getInstance().getDrawerListener().openSettings();
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof QuickSettingFragment) return (QuickSettingFragment) f;
        }
        throw new AssertionError("no settings hub");
    }

    /** Taps the hub's entry titled by the string and returns the fragment it opens (null for an action). */
    private static Fragment choose(QuickSettingFragment hub, int title) {
        ExpandableListView list = (ExpandableListView) hub.getView().findViewById(R.id.setting_expandableListView);
        String wanted = hub.getString(title);
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                SearchTab tab = (SearchTab) list.getExpandableListAdapter().getChild(g, c);
                if (tab.getTitle().equals(wanted)) {
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    return tab.getFragment();
                }
            }
        }
        throw new AssertionError("no entry " + wanted);
    }
}
