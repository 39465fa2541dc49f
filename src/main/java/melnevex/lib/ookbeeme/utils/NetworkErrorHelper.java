/*
 * Shows a "no connection" confirm dialog through MainMenu, with an OK button that only dismisses
 * it.
 */
package melnevex.lib.ookbeeme.utils;

import android.app.Activity;
import android.content.DialogInterface;

import com.melnevex.buffet.R;

import melnevex.lib.ookbeeme.MainMenu;

public class NetworkErrorHelper {

    public static void showNoConnectionDialog(Activity activity){

        // The shared MainMenu.isDialogDismissed flag gates the call, so nothing is shown while
        // that flag is false.
        if(MainMenu.isDialogDismissed) {
            MainMenu.showConfirmDialog(activity, false, activity.getResources().getString(R.string.No_Connection), activity.getResources().getString(R.string.check_connection), activity.getResources().getString(R.string.OK), null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }, null);
        }
    }

}
