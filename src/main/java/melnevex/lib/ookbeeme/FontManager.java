/*
 * An eagerly created singleton holding four Roboto typefaces loaded from the app's assets.
 * loadFonts must run before the getters, which return null until then. MagazineShelfView, for one,
 * uses the bold face for its heading.
 */
package melnevex.lib.ookbeeme;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager {

    private static FontManager instance = new FontManager();
    private Typeface boldTypeface;
    private Typeface thinTypeface;
    private Typeface mediumTypeface;
    private Typeface lightTypeface;

    private FontManager() {
    }

    public static FontManager getInstance() {
        return instance;
    }

    /**
     * Reads the four .ttf files under fonts/ in assets on every call, replacing any typefaces
     * loaded earlier.
     */
    public void loadFonts(Context context) {
        boldTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
        mediumTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
        thinTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    public Typeface getBoldTypeface() {
        return boldTypeface;
    }

    public Typeface getMediumTypeface() {
        return mediumTypeface;
    }

    public Typeface getThinTypeface() {
        return thinTypeface;
    }

    public Typeface getLightTypeface() {
        return lightTypeface;
    }

}
