/*
 * Storage usage screen for this library that gives the shared base screen its storage manager,
 * header, toolbar menu and full screen flag. Selecting an item here deletes it through the storage
 * manager. On success it clears the issue's database row and its boolean preference for code and
 * format, closes the reader if it shows that issue, and refreshes the shelf when the library tab
 * is current. The toolbar's data-wipe entry opens a confirm dialog with this fragment as listener.
 * Confirming deletes the app's data directory and schedules a relaunch at the splash screen before
 * the process ends.
 */
package melnevex.lib.ookbeeme.detail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melnevex.buffet.R;

import java.io.File;
import java.util.LinkedHashMap;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.acitivity.Splashscreen;
import melnevex.lib.ookbeeme.database.MeOrmDatabaseManager;
import melnevex.lib.ookbeeme.item.UsageSettingsSection;
import melnevex.lib.ookbeeme.utils.LibraryUtils;
import melnevex.lib.ui.chooser.ConfirmDialogFragment;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.adapter.SettingsViews;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.StorageManager;

public class StorageUsageFragment extends melnevex.lib.v3.adapter.StorageUsageFragment implements ConfirmDialogFragment.OnConfirmListener {

    public static StorageUsageFragment createContainer() {
        return new StorageUsageFragment();
    }

    /**
     * Given by the host through setTabState; when it is null, the shelf refresh after a deletion
     * is skipped.
     */
    private TabStateHolder tabState;

    public void setTabState(TabStateHolder tabState) {
        this.tabState = tabState;
    }

    @Override
    public StorageManager getStorageManager() {
        return LibraryUtils.getInstance2();
    }

    @Override
    public boolean isItemSelectable(ContentItem item) {
        StorageManager manager = getStorageManager();
        // Selecting and deleting are one step. The item counts as selectable only when deleteItem,
        // called with true, reports success, and the cleanup below runs after that.
        if (manager.deleteItem(item, true)) {
            String code = "";
            if (item.getLibraryInfo() == null) {
                // With no library info the item reports false even though deleteItem already
                // succeeded.
                return false;
            } else {
                // Audio items are keyed by audiobook id and others by issue code. The item's flag
                // for that key and its format is set to false.
                if (item.getMagazineType() == ContentType.AUDIO.getIntValue()) {
                    code = item.getAudioUserData().getAudiobookId() + "";
                } else {
                    code = item.getLibraryInfo().getIssueCode();
                }

                // The database row is dropped only for issues that are not shown in the library.
                if (!item.getLibraryInfo().isShowInLibrary()) {
                    MeOrmDatabaseManager.getInstance(getActivity()).deleteMagazineIssue(item.getLibraryInfo());
                }
                AppPrefs.setBooleanFlag(getActivity(), code, item.getFormat(), false);

                // close the reader if it shows the removed issue
                if (AppContext.getInstance().getReader() != null) {
                    IssueInfo issueInfo = AppContext.getInstance().getReader().getIssueInfo();

                    // Both the issue code and the active format have to match, so a reader open on
                    // another format of the same issue stays open.
                    if (issueInfo.getIssueCode().equals(item.getLibraryInfo().getIssueCode())
                            && issueInfo.getActiveFormat().equals(item.getFormat())) {
                        AppContext.getInstance().closeReader();
                    }
                }
                // The tag library names both the current tab and the shelf fragment, which is
                // found through the activity's fragment manager.
                if (tabState != null && tabState.getCurrentTab().equals("library")) {
                    MyShelfFragment shelfFragment = (MyShelfFragment)getActivity().getSupportFragmentManager().findFragmentByTag("library");
                    if (shelfFragment!= null) {
                        shelfFragment.refreshLibrary();
                    }
                }
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public ToolbarMenu getToolbarMenu() {
        // Maps each menu item id to the action run when it is chosen; the only entry starts the
        // data-wipe confirmation.
        LinkedHashMap<Integer, com.arasthel.asyncjob.AsyncJob.AsyncResultAction<Void>> callbackMap = new LinkedHashMap<>();
        callbackMap.put(R.id.menu_storageusage_datawipe, new com.arasthel.asyncjob.AsyncJob.AsyncResultAction<Void>() {
            @Override
            public void onResult(Void value) {
                confirmDataWipe();
            }
        });
        return new ToolbarMenu(R.menu.menu_storageusage, callbackMap);
    }

    @Override
    public boolean isFullScreenMode() {
        // Full screen mode follows the same HomeActivity check that BackIssuesFragment uses for
        // the share button.
        return HomeActivity.notifyLanguageChanged();
    }

    @Override
    public SettingsViews createHeader(Context context) {
        return new UsageSettingsSection(context);
    }

    /**
     * Deletes the whole app data directory, then restarts. It runs only from the confirm dialog
     * that confirmDataWipe shows, through onConfirm.
     */
    protected void wipeAppData() {
        // The directory path is built from the app's package name under /data/data.
        AppUtils2.deleteRecursively(new File("/data/data/" + getActivity().getPackageName()));
        restartApp();
    }

    private void confirmDataWipe() {
        // This screen is the listener, so that the dialog finds it again when the system makes
        // both again.
        ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(this, getResources().getColor(R.color.bg_melnevex_me));
        // Shown through the child fragment manager with an empty tag.
        dialog.show(getChildFragmentManager(), "");
    }

    @Override
    public void onConfirm() {
        wipeAppData();
    }

    private void restartApp() {
        AlarmManager alarmManager = (AlarmManager) getActivity().getApplication().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(getActivity(), Splashscreen.class);
        // The relaunch is set one second ahead on the wall clock, so it fires after this process
        // has been ended below.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, PendingIntent.getActivity(getActivity(), 0, intent, 0));

        getActivity().finish();

        // The activity is finished and the process exits; the pending alarm then starts the splash
        // screen in a fresh process.
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }



}
