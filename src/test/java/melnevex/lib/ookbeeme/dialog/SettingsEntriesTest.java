/*
 * Tests each entry of the settings hub reached from the home screen, and the drawer's language
 * choice, by driving real views and reading the results back through AppSettings, AppPrefs, the
 * local server's request log and Robolectric's shadows. The choose helper finds an entry by its
 * title in any group of the hub's expandable list, expands that group, clicks the entry and
 * returns the fragment the entry holds. The pin helper fills the parental PIN dialog that
 * passwordDialog finds by its tag. rebuiltAfterTheAppWasEnded makes a new home activity from saved
 * state alone. Because the main looper is paused, the tests idle it by hand after each step that
 * posts work, and use AccountFixture.await for answers from the server.
 */
package melnevex.lib.ookbeeme.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevex.buffet.R;
import com.melnevex.buffet.server.LocalServer;

import java.io.File;
import java.time.Duration;

import melnevex.lib.AppUtils2;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.detail.AboutFragment;
import melnevex.lib.ookbeeme.detail.DeviceManagerDialogFragment;
import melnevex.lib.ookbeeme.detail.LibraryScreenTest;
import melnevex.lib.ookbeeme.detail.StorageUsageFragment;
import melnevex.lib.ookbeeme.dialog2.CloseDelayDialog;
import melnevex.lib.ookbeeme.item.CategoryItem;
import melnevex.lib.ookbeeme.panel.HelpPanel;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.device.Device;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ookbeeme.utils.LanguageSettingDialog;
import melnevex.lib.ookbeeme.utils.LibraryUtils;
import melnevex.lib.ui.chooser.PasswordDialog;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings hub's entries, each chosen in the hub the drawer opens; the drawer's language choice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class SettingsEntriesTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void preferencesOpenAndParentalControlIsSet() throws Exception {
        FragmentActivity home = AccountFixture.home();
        QuickSettingFragment hub = AccountFixture.settingsHub(home);

        Fragment storage = choose(hub, R.string.Storage_Usage);
        assertTrue(storage instanceof StorageUsageFragment);
        TextView used = (TextView) storage.getView().findViewById(R.id.txt_used);
        // The used size is filled in asynchronously, so its text is awaited until it ends with the
        // byte unit.
        AccountFixture.await(() -> used.getText().toString().endsWith("B"));
        assertTrue(used.getText().toString(), used.getText().toString().endsWith("B"));
        // The open entry is closed before each new one is chosen, so the hub's list is showing
        // again to be clicked.
        hub.closeCurrentFragment();
        assertTrue(choose(hub, R.string.Reading_Preferences) instanceof HelpPanel);
        hub.closeCurrentFragment();

        Fragment parental = choose(hub, R.string.parental_control);
        assertTrue(parental instanceof CloseDelayDialog);
        // Checking the under-17 box alone turns parental control on, even before a PIN has been
        // stored.
        parental.getView().findViewById(R.id.checkbox_under_17).performClick();
        assertTrue(AppSettings.isParentalControlEnabled(home));

        parental.getView().findViewById(R.id.button_set_password).performClick();
        pin(home, "1234", "1234");
        // The PIN typed as "1234" is stored as the number 1234, and the remove button then appears
        // in place of the set button.
        assertEquals(1234, AppSettings.getParentalPassword(home));
        assertEquals(View.VISIBLE, parental.getView().findViewById(R.id.button_remove_password).getVisibility());
        hub.closeCurrentFragment();

        choose(hub, R.string.parental_control);   // reopened: the stored PIN is asked for
        // Only the PIN is typed here, because the dialog asks for a confirmation only when a new
        // PIN is being set; a wrong one shows the invalid toast and leaves the dialog open.
        pin(home, "9999", null);
        assertEquals(home.getString(R.string.error_password_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(passwordDialog(home).getDialog().isShowing());
        pin(home, "1234", null);
        // With the right PIN given, no PIN dialog remains under its tag.
        assertEquals(null, passwordDialog(home));
        parental.getView().findViewById(R.id.button_change_password).performClick();   // a change given up keeps the screen
        shadowOf(Looper.getMainLooper()).idle();
        passwordDialog(home).getView().findViewById(R.id.button_cancel).performClick();
        // The 400 ms of looper time lets any delayed close that the cancel scheduled run, so the
        // visibility check sees what the cancel left behind.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(parental.isVisible());

        parental.getView().findViewById(R.id.checkbox_age_17).performClick();   // 17+ asks the PIN
        // Until the PIN is entered, the switch to 17+ is not applied and parental control stays
        // on.
        assertTrue(AppSettings.isParentalControlEnabled(home));
        pin(home, "1234", null);
        assertFalse(AppSettings.isParentalControlEnabled(home));

        parental.getView().findViewById(R.id.button_remove_password).performClick();
        pin(home, "1234", null);
        // A removed PIN reads back as 0, the same value as before any PIN was set, and the set
        // button shows again.
        assertEquals(0, AppSettings.getParentalPassword(home));
        assertEquals(View.VISIBLE, parental.getView().findViewById(R.id.button_set_password).getVisibility());
    }

    /** The home screen rebuilt (as after a change of the system's settings) while the parental PIN is asked: the PIN is still asked, and 17+ not taken. */
    @Test
    public void parentalPinAskedWhenTheHomeIsRebuiltIsStillAsked() throws Exception {
        // A controller is needed here and not just the activity, because the test calls recreate
        // on it.
        ActivityController<? extends Activity> controller = AccountFixture.homeController();
        FragmentActivity home = (FragmentActivity) controller.get();
        Fragment parental = choose(AccountFixture.settingsHub(home), R.string.parental_control);
        parental.getView().findViewById(R.id.checkbox_under_17).performClick();
        parental.getView().findViewById(R.id.button_set_password).performClick();
        pin(home, "1234", "1234");
        parental.getView().findViewById(R.id.checkbox_age_17).performClick();   // 17+ asks the PIN
        // The PIN dialog that the 17+ tap asks for is shown before the rebuild, so it is part of
        // the saved state.
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the controller holds a new activity, so home is read again; the old
        // reference would point at the destroyed one.
        home = (FragmentActivity) controller.get();
        // The fragment manager restores the PIN dialog in the new activity, and parental control
        // stays on because the PIN was never entered.
        assertTrue(passwordDialog(home).getDialog().isShowing());
        assertTrue(AppSettings.isParentalControlEnabled(home));
    }

    /** Parental control open when the system ended the app in the background: back in the app, its choice still works. */
    @Test
    public void parentalControlOpenWhenTheAppWasEndedStillWorks() throws Exception {
        ActivityController<? extends Activity> controller = AccountFixture.homeController();
        choose(AccountFixture.settingsHub((FragmentActivity) controller.get()), R.string.parental_control);
        FragmentActivity home = rebuiltAfterTheAppWasEnded(controller);
        // The rebuilt hub holds a new parental fragment in its container, so it is looked up
        // there; the fragment chosen before the rebuild belongs to the destroyed activity.
        Fragment parental = AccountFixture.settingsHub(home).getChildFragmentManager().findFragmentById(R.id.quick_setting_container);
        parental.getView().findViewById(R.id.checkbox_under_17).performClick();
        assertTrue(AppSettings.isParentalControlEnabled(home));
    }

    /** Delete all data asked when the system ended the app in the background: back in the app, its Confirm is still drawn in the app's colour. */
    @Test
    public void deleteAllDataAskedWhenTheAppWasEndedKeepsItsConfirm() throws Exception {
        ActivityController<? extends Activity> controller = AccountFixture.homeController();
        Fragment storage = choose(AccountFixture.settingsHub((FragmentActivity) controller.get()), R.string.Storage_Usage);
        ((Toolbar) storage.getView().findViewById(R.id.storage_toolbar)).getMenu().performIdentifierAction(R.id.menu_storageusage_datawipe, 0);
        FragmentActivity home = rebuiltAfterTheAppWasEnded(controller);
        // The last StorageUsageFragment that the rebuilt hub lists is taken as the one on screen.
        Fragment shown = null;   // the screen as the system made it again
        for (Fragment f : AccountFixture.settingsHub(home).getChildFragmentManager().getFragments()) {
            if (f instanceof StorageUsageFragment) shown = f;
        }
        // A different instance proves the screen was made again from saved state and is not the
        // old object.
        assertTrue(shown != storage);
        // The confirmation is taken as the first child fragment of the rebuilt storage screen, and
        // its dialog is the support AlertDialog.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ((DialogFragment) shown.getChildFragmentManager().getFragments().get(0)).getDialog();
        assertTrue(confirm.isShowing());
        // After the rebuild, the Confirm button's text colour must still be the app's colour
        // resource.
        assertEquals(home.getResources().getColor(R.color.bg_melnevex_me), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getCurrentTextColor());
    }

    /** A parental PIN too long to keep is refused with a message, and none is stored. */
    @Test
    public void parentalPinTooLongIsRefused() throws Exception {
        FragmentActivity home = AccountFixture.home();
        Fragment parental = choose(AccountFixture.settingsHub(home), R.string.parental_control);
        parental.getView().findViewById(R.id.button_set_password).performClick();
        // Eleven digits, typed the same way in both fields, are refused with the invalid toast; 0
        // remains stored and the dialog stays open.
        pin(home, "12345678901", "12345678901");
        assertEquals(home.getString(R.string.error_password_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(0, AppSettings.getParentalPassword(home));
        assertTrue(passwordDialog(home).getDialog().isShowing());
    }

    /** A guest's My package asks to sign in; signed in there, it asks the server for the account's packages and shows its answer (none). */
    @Test
    public void myPackageAsksAGuestToSignInThenListsTheAccountsPackages() throws Exception {
        FragmentActivity home = AccountFixture.home();
        // The nanosecond clock makes each run's e-mail new, so registering does not meet an
        // account left over from another test.
        String email = "reader" + System.nanoTime() + "@example.com";
        AccountFixture.register(email, "secret1");
        QuickSettingFragment hub = AccountFixture.settingsHub(home);
        Fragment packages = choose(hub, R.string.my_package);
        // For a guest, choosing My package shows the sign-in dialog under its tag instead of the
        // package list.
        SignInDialog signIn = (SignInDialog) home.getSupportFragmentManager().findFragmentByTag("SIGN_IN_DIALOG_FRAGMENT_TAG");
        assertTrue(signIn.getDialog().isShowing());

        ((TextView) signIn.getView().findViewById(R.id.edt_user)).setText(email);
        ((TextView) signIn.getView().findViewById(R.id.edt_password)).setText("secret1");
        signIn.getView().findViewById(R.id.btn_signin).performClick();
        // The packages screen's view is awaited because it is shown only after the sign-in
        // answers.
        AccountFixture.await(() -> packages.getView() != null);
        View empty = packages.getView().findViewById(R.id.txt_null_packages);
        AccountFixture.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The expected request prefix is built from the signed-in user's id, so the log check
        // matches only a packages request made for this account.
        String user = "GET /userapi/user/" + UserManager.getInstance().getSession().getUser().getToken().getUserId() + "/";
        assertTrue(LocalServer.requests().stream().anyMatch(r -> r.startsWith(user) && r.contains("/packages")));
    }

    /** A magazine read from the shelf is listed in Storage usage by format; its Delete takes the row and the issue's files away. */
    @Test
    public void storageUsageDeletesADownloadedIssue() throws Exception {
        FragmentActivity home = AccountFixture.home();
        // Tapping the magazine on the shelf is what puts the issue's PDF files on disk, and the
        // size check proves they are there before Storage usage is opened.
        LibraryScreenTest.tap(home, LibraryScreenTest.shelfWith(home, "Garden Days", ContentType.MAGAZINE, "M100-0001"), "Garden Days");
        File pages = ContentFiles.getPdfDirectory("M100-0001");
        assertTrue(LibraryUtils.getInstance2().getDirectorySize(pages) > 0);

        Fragment storage = choose(AccountFixture.settingsHub(home), R.string.Storage_Usage);
        ListView list = (ListView) storage.getView().findViewById(R.id.storage_list);
        // Two adapter items are expected: a header row at position 0 and the issue's PDF at
        // position 1.
        AccountFixture.await(() -> list.getAdapter().getCount() == 2);   // the header and the issue's PDF
        assertEquals("Garden Days (PDF)", ((ContentItem) list.getAdapter().getItem(1)).getTitle());
        // A fresh row view is built with no view to reuse, and the first child of its actions
        // layout is the Delete control.
        ViewGroup actions = (ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.actions_layout);
        actions.getChildAt(0).performClick();
        TextView used = (TextView) storage.getView().findViewById(R.id.txt_used);
        // The used text is awaited until it reads "0 B", because the storage is counted again
        // after the delete.
        AccountFixture.await(() -> used.getText().toString().equals("0 B"));   // the storage counted again
        assertEquals("0 B", used.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(0, LibraryUtils.getInstance2().getDirectorySize(pages));
    }

    @Test
    public void informationShowsAboutAndRateOpensTheStorePage() throws Exception {
        FragmentActivity home = AccountFixture.home();
        QuickSettingFragment hub = AccountFixture.settingsHub(home);

        ExpandableListView list = (ExpandableListView) hub.getView().findViewById(R.id.setting_expandableListView);
        // A touch on the laid-out row goes through the list's real touch handling instead of
        // performItemClick.
        AccountFixture.touch(row(list, hub.getString(R.string.About)));   // a finger on the hub's About
        // Half a second of looper time lets the click and any work the touch posted run before the
        // About screen is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment about = hub.getChildFragmentManager().findFragmentById(R.id.quick_setting_container);
        assertTrue(about instanceof AboutFragment);
        Rect page = new Rect(), rows = new Rect();
        about.getView().getGlobalVisibleRect(page);
        list.getGlobalVisibleRect(rows);
        // The About page's rectangle on screen must not overlap the hub's list rectangle.
        assertFalse(page + " over the hub's rows " + rows, Rect.intersects(page, rows));   // About shows on its own, not over the list
        String version = ((TextView) about.getView().findViewById(R.id.txt_ver)).getText().toString();
        // The version text must be some text, a space and a number in parentheses, such as "1.0
        // (12)".
        assertTrue(version, version.matches(".+ \\(\\d+\\)"));
        assertTrue(((TextView) about.getView().findViewById(R.id.txt_UUID)).getText().length() > 0);   // this device's id
        hub.closeCurrentFragment();

        choose(hub, R.string.Help).getView().findViewById(R.id.layout_submenu_email).performClick();
        assertEquals(Intent.ACTION_SENDTO, shadowOf(home).getNextStartedActivity().getAction());
        hub.closeCurrentFragment();

        // Rate the app opens no fragment, so choose returns null here, and only the started intent
        // is checked.
        choose(hub, R.string.Rate_the_App);
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + home.getPackageName(), store.getDataString());
    }

    @Test
    public void registeredDevicesAreListedAndAnotherIsRemoved() throws Exception {
        FragmentActivity home = AccountFixture.home();
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        AccountFixture.signIn(api, "Ann");
        // The same user is signed in from a second device id, so the device list has one entry
        // besides this device.
        AccountFixture.signInElsewhere(UserManager.getInstance().getSession().getUser().getUserName(), "deva/other-tablet");
        Fragment devices = choose(AccountFixture.settingsHub(home), R.string.My_Device);
        assertTrue(devices instanceof DeviceManagerDialogFragment);
        ListView list = (ListView) devices.getView().findViewById(R.id.list_notification);
        AccountFixture.await(() -> list.getAdapter() != null);
        // The list is scanned for the other device and for this one, the second matched by
        // AppUtils2.getDeviceAgent; the last match wins in each case.
        int before = list.getAdapter().getCount();
        int other = -1;
        int mine = -1;
        for (int i = 0; i < before; i++) {
            if (((Device) list.getAdapter().getItem(i)).getDeviceId().equals("deva/other-tablet")) other = i;
            if (((Device) list.getAdapter().getItem(i)).getDeviceId().equals(AppUtils2.getDeviceAgent())) mine = i;
        }
        assertTrue(other >= 0);
        // This device's row has no delete button, so only another device can be removed.
        assertEquals(View.GONE, list.getAdapter().getView(mine, null, list).findViewById(R.id.btn_delete).getVisibility());   // this device

        list.getAdapter().getView(other, null, list).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The log is polled until the DELETE request for the other device reaches the server, and
        // the list must then be one entry shorter.
        AccountFixture.await(() -> removed());
        assertTrue(removed());
        assertEquals(before - 1, list.getAdapter().getCount());
    }

    /** The drawer's Language row opens the language choice. */
    @Test
    public void languageChoiceAsksToRestartAndCancelKeepsIt() throws Exception {
        FragmentActivity home = AccountFixture.home();
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        // The drawer row whose CategoryItem title matches the Language string is found by scanning
        // every adapter item.
        int row = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof CategoryItem && home.getString(R.string.Language).equals(((CategoryItem) item).getTitle())) row = i;
        }
        menu.performItemClick(menu, row, row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the drawer runs a row's action 350 ms after the tap
        LanguageSettingDialog language = (LanguageSettingDialog) home.getSupportFragmentManager().findFragmentByTag("language_dialog");
        View change = language.getView().findViewById(R.id.text_button_change);
        // Change stays disabled until a language is picked.
        assertFalse(change.isEnabled());
        language.getView().findViewById(R.id.lin_thai_lng).performClick();
        assertTrue(change.isEnabled());

        change.performClick();
        android.support.v7.app.AlertDialog restart = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(restart.isShowing());
        // The negative button on the restart prompt cancels the change.
        restart.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The default passed to the getter is also English, so the check holds both when English
        // was stored and when nothing was.
        assertEquals(AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE.getCode(), AppPrefs.LanguageSettings.getLanguage(home,
                AppPrefs.LanguageSettings.Language.ENGLISH_LANGUAGE, AppPrefs.LanguageSettings.LanguageKey.KEY_LANGUAGE));
    }

    /** The parental PIN dialog on top, or null when none shows. */
    private static DialogFragment passwordDialog(FragmentActivity home) {
        // The dialog is found by the tag PasswordDialog shows it under, so the lookup yields null
        // once it has been dismissed.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(PasswordDialog.PASSWORD_DIALOG_TAG);
    }

    /** The home screen made again from its saved state alone, as when the system ended the app in the background. */
    private static FragmentActivity rebuiltAfterTheAppWasEnded(ActivityController<? extends Activity> controller) {
        // Pending fragment work is run first, so the saved state holds the screens as they are now
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        // The state is saved and the activity paused and stopped, in the same order as when the
        // app goes to the background.
        controller.saveInstanceState(saved).pause().stop();
        // A new controller for the same activity class and intent is set up from the saved bundle
        // alone, so no object carries over from the old activity.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(controller.get().getClass(), controller.getIntent()).setup(saved);
        // The old activity is destroyed only after the new one exists, and the looper then runs
        // what the new activity posted while restoring.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return (FragmentActivity) again.get();
    }

    /** Types the PIN (and its confirmation, when asked) into the PIN dialog and taps OK. */
    private static void pin(FragmentActivity home, String pin, String confirm) {
        // The PIN dialog is shown through a posted fragment transaction, so the looper is idled
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = passwordDialog(home).getView();
        ((TextView) dialog.findViewById(R.id.edit_password)).setText(pin);
        // A null confirmation means the dialog asks only for the PIN, as when a stored PIN is
        // being checked.
        if (confirm != null) ((TextView) dialog.findViewById(R.id.edit_confirm_password)).setText(confirm);
        dialog.findViewById(R.id.button_ok).performClick();
        // Idling after OK lets the dialog's result, whether a stored PIN, a toast or a dismissal,
        // take effect before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean removed() {
        // Every request in the local server's log is checked for a DELETE that names the other
        // device's authorized-device path.
        return LocalServer.requests().stream().anyMatch(r -> r.startsWith("DELETE") && r.contains("authorizeddevices/deva/other-tablet"));
    }

    /** The hub's row showing the title. */
    private static View row(ExpandableListView list, String title) {
        // Only the row views currently laid out are searched, so the row must be on screen;
        // otherwise the error names the missing title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(R.id.child_title_textView);
            if (label != null && title.contentEquals(label.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the hub's entry titled by the string and returns the fragment it opens (null for an action). */
    private static Fragment choose(QuickSettingFragment hub, int title) {
        ExpandableListView list = (ExpandableListView) hub.getView().findViewById(R.id.setting_expandableListView);
        String wanted = hub.getString(title);
        // Every group and child of the adapter is searched, so entries in collapsed groups are
        // found too.
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                SearchTab tab = (SearchTab) list.getExpandableListAdapter().getChild(g, c);
                if (tab.getTitle().equals(wanted)) {
                    // The group is expanded first, because a child of a collapsed group has no
                    // flat position to click.
                    list.expandGroup(g);
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    shadowOf(Looper.getMainLooper()).idle();
                    // The entry's own fragment is returned after the looper has run the click, or
                    // null for entries that only start an activity.
                    return tab.getFragment();
                }
            }
        }
        // No entry with the wanted title fails the test with that title.
        throw new AssertionError("no entry " + wanted);
    }
}
