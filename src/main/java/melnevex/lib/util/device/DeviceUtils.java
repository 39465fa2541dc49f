package melnevex.lib.util.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the device and the installed build.
 */
public class DeviceUtils {

    /** 0 for a debuggable (developer) build, 1 for a release build. */
    public static int getBuildMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 0 : 1;
    }
}
