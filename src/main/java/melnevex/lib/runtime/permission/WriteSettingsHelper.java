package melnevex.lib.runtime.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The readers set the screen brightness through the system settings, which needs the
 * "modify system settings" grant: this tells whether the app has it, and opens the system screen
 * where the user grants it.
 */
public class WriteSettingsHelper {

    private final Context context;

    public WriteSettingsHelper(Context context) {
        this.context = context;
    }

    public boolean hasWriteSettings() {
        return Settings.System.canWrite(context);
    }

    public void openWriteSettings() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
