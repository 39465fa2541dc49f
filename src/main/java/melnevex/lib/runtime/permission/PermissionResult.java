package melnevex.lib.runtime.permission;

import android.content.pm.PackageManager;

/**
 * The answer to a runtime permission request, as the activity received it.
 */
public class PermissionResult {
    private final int requestCode;
    private final String[] permissions;
    private final int[] grantResults;

    public PermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public String[] getPermissions() {
        return permissions;
    }

    /**
     * True only when every asked permission was granted.
     */
    public boolean isGranted() {
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
