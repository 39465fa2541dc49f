/*
 * Built with a context, a rationale text and a permission group. hasPermissions checks each
 * permission with ContextCompat. request finds the hosting activity, shows the rationale toast at
 * most once, then asks for the whole group under REQUEST_CODE.
 */
package melnevex.lib.runtime.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Checks a group of runtime permissions and asks for the missing ones, telling the user why
 * (the rationale) when the system says an explanation is due.
 */
public class RuntimePermissionHelper {

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * The activity's onRequestPermissionsResult matches this code to tell this request's answer
     * from others.
     */
    public static final int REQUEST_CODE = 701;

    private final Context context;
    private final String rationale;
    private final String[] permissions;

    public RuntimePermissionHelper(Context context, String rationale, String[] permissions) {
        this.context = context;
        this.rationale = rationale;
        this.permissions = permissions;
    }

    public boolean hasPermissions() {
        // Stops at the first permission that is not granted. An empty group counts as granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions; the answer arrives in the activity's onRequestPermissionsResult.
     */
    public void request() {
        Activity activity = findActivity(context);
        // A context with no activity behind it, such as the application context, cannot show the
        // system dialog, so nothing is asked.
        if (activity == null) {
            return;
        }
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                // One toast covers the whole group even when several permissions need an
                // explanation.
                break;
            }
        }
        // The request is sent whether or not the toast was shown, so the system dialog follows the
        // explanation.
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    private static Activity findActivity(Context context) {
        // Unwraps nested wrappers until an Activity appears. A context that is not a wrapper ends
        // the search with null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
