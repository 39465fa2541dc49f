package melnevex.lib;

import com.melnevex.buffet.R;

/** Resource ids under the names the code uses: each field is the R field of the same name and type. */
public final class AppResources {
    private AppResources() {}

    public static final class Anim {
    }

    public static final class ArrayIds {
    }

    public static final class ColorIds {
    }

    public static final class DimenIds {
    }

    public static final class DrawableIds {
    }

    public static final class Id {
        public static final int progressBar = R.id.progressBar;
        public static final int scroller = R.id.scroller;
        public static final int tab_title = R.id.tab_title;
        public static final int toolbar = R.id.toolbar;
    }

    public static final class ImageIds {
    }

    public static final class IntegerIds {
    }

    public static final class Layout {
    }

    public static final class Layout2 {
        public static final int action_popup = R.layout.action_popup;
    }

    public static final class ResourceIds {
    }

    public static final class StringIds {
        public static final int added = R.string.added;
        public static final int save = R.string.save;
    }

    public static final class Styles {
    }

    public static final class Xml {
    }

    public static final class raw {
    }
}
