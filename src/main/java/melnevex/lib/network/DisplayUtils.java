/*
 * Converts two fixed sizes, 80 dp and 160 dp, to pixels once in initialize and caches them, so
 * both getters return 0 until initialize has run with a context. For example, a display density of
 * 2.0 gives an icon size of 160 and a large size of 320.
 */
package melnevex.lib.network;

import android.content.Context;

public class DisplayUtils {
    private static Context appContext;
    private static int iconSize;
    private static int largeSize;

    public static void initialize(Context context) {
        appContext = context;
        iconSize = (int)dpToPx(80);
        largeSize = (int)dpToPx(160);
    }

    public static int getIconSize() {
        return iconSize;
    }

    public static int getLargeSize() {
        return largeSize;
    }

    private static float dpToPx(float dp){
        return (dp * appContext.getResources().getDisplayMetrics().density);
    }
}
