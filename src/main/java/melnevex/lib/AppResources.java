package melnevex.lib;

import com.melnevex.buffet.R;

/** Resource ids under the names the code uses: each field is the R field of the same name and type. */
public final class AppResources {
    private AppResources() {}

    public static final class Anim {
    }

    public static final class ArrayIds {
        public static final int share_options = R.array.share_options;
    }

    public static final class ColorIds {
    }

    public static final class DimenIds {
    }

    public static final class DrawableIds {
        public static final int cover_placeholder = R.drawable.cover_placeholder;
        public static final int ic_check = R.drawable.ic_check;
        public static final int ic_download = R.drawable.ic_download;
    }

    public static final class Id {
        public static final int actions_layout = R.id.actions_layout;
        public static final int author_text = R.id.author_text;
        public static final int badge_image = R.id.badge_image;
        public static final int cover_image = R.id.cover_image;
        public static final int issue_icon = R.id.issue_icon;
        public static final int issue_line1 = R.id.issue_line1;
        public static final int issue_line2 = R.id.issue_line2;
        public static final int item_cover = R.id.item_cover;
        public static final int lock_image = R.id.lock_image;
        public static final int progressBar = R.id.progressBar;
        public static final int scroller = R.id.scroller;
        public static final int share_list = R.id.share_list;
        public static final int share_title = R.id.share_title;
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
        public static final int dialog_share = R.layout.dialog_share;
        public static final int issue_item_view = R.layout.issue_item_view;
        public static final int issue_list_item = R.layout.issue_list_item;
        public static final int item_share_option = R.layout.item_share_option;
        public static final int section_header = R.layout.section_header;
    }

    public static final class ResourceIds {
    }

    public static final class StringIds {
        public static final int added = R.string.added;
        public static final int app_not_installed = R.string.app_not_installed;
        public static final int confirm_message = R.string.confirm_message;
        public static final int confirm_negative = R.string.confirm_negative;
        public static final int confirm_positive = R.string.confirm_positive;
        public static final int confirm_title = R.string.confirm_title;
        public static final int content_missing_button = R.string.content_missing_button;
        public static final int content_missing_message = R.string.content_missing_message;
        public static final int dialog_positive = R.string.dialog_positive;
        public static final int download_status = R.string.download_status;
        public static final int download_status_detail = R.string.download_status_detail;
        public static final int errorButton = R.string.errorButton;
        public static final int errorMessage = R.string.errorMessage;
        public static final int errorTitle = R.string.errorTitle;
        public static final int loadingMessage = R.string.loadingMessage;
        public static final int no_network_button = R.string.no_network_button;
        public static final int no_network_message = R.string.no_network_message;
        public static final int not_enough_memory = R.string.not_enough_memory;
        public static final int notice_title = R.string.notice_title;
        public static final int plist_error_button = R.string.plist_error_button;
        public static final int plist_error_title = R.string.plist_error_title;
        public static final int primary_storage = R.string.primary_storage;
        public static final int save = R.string.save;
        public static final int secondary_storage = R.string.secondary_storage;
        public static final int share_audio_prefix = R.string.share_audio_prefix;
        public static final int share_book_prefix = R.string.share_book_prefix;
        public static final int share_closing = R.string.share_closing;
        public static final int share_facebook_title = R.string.share_facebook_title;
        public static final int share_line_title = R.string.share_line_title;
        public static final int share_magazine_prefix = R.string.share_magazine_prefix;
        public static final int share_option_image = R.string.share_option_image;
        public static final int share_option_text = R.string.share_option_text;
        public static final int share_suffix = R.string.share_suffix;
    }

    public static final class Styles {
    }

    public static final class Xml {
    }

    public static final class raw {
    }
}
