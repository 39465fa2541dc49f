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
        public static final int cover_placeholder = R.drawable.cover_placeholder;
    }

    public static final class Id {
        public static final int actions_layout = R.id.actions_layout;
        public static final int author_text = R.id.author_text;
        public static final int badge_image = R.id.badge_image;
        public static final int cover_image = R.id.cover_image;
        public static final int item_cover = R.id.item_cover;
        public static final int lock_image = R.id.lock_image;
        public static final int progressBar = R.id.progressBar;
        public static final int scroller = R.id.scroller;
        public static final int subtitle_text = R.id.subtitle_text;
        public static final int swipe_layout = R.id.swipe_layout;
        public static final int tab_title = R.id.tab_title;
        public static final int title_text = R.id.title_text;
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
        public static final int issue_item_view = R.layout.issue_item_view;
    }

    public static final class ResourceIds {
    }

    public static final class StringIds {
        public static final int added = R.string.added;
        public static final int days = R.string.days;
        public static final int hours = R.string.hours;
        public static final int minutes = R.string.minutes;
        public static final int save = R.string.save;
    }

    public static final class Styles {
    }

    public static final class Xml {
    }

    public static final class raw {
    }
}
