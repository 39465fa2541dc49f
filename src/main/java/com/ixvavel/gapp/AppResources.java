package com.ixvavel.gapp;

import com.melnevex.buffet.R;

/** Resource ids under the names the code uses: each field is the R field of the same name and type. */
public final class AppResources {
    private AppResources() {}

    public static final class AnimIds {
    }

    public static final class ColorIds {
    }

    public static final class DimenIds {
    }

    public static final class DrawableIds {
    }

    public static final class IdRes {
        public static final int subtitle_text = R.id.subtitle_text;
        public static final int title_text = R.id.title_text;
    }

    public static final class LayoutIds {
    }

    public static final class LayoutRes {
    }

    public static final class MenuIds {
    }

    public static final class StringIds {
        public static final int days = R.string.days;
        public static final int minutes = R.string.minutes;
    }
}
