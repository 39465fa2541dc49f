/*
 * Static int aliases of the app's generated resource ids, grouped into nested classes by resource
 * kind, so other code can name resources through these holders. Nothing is computed or looked up
 * at run time apart from copying the ids when each nested class is initialized. Layout ids are
 * split across LayoutIds and LayoutRes, and view ids sit in IdRes, so a new resource needs a line
 * in the matching class. These fields are compile-time constants only if R's fields are, and that
 * decides whether they can serve as switch case labels.
 */
package com.ixvavel.gapp;

import com.melnevex.buffet.R;

/** Resource ids under the names the code uses: each field is the R field of the same name and type. */
public final class AppResources {
    /**
     * Private so the holder is never instantiated; only its nested classes are used.
     */
    private AppResources() {}

    /**
     * Animation ids that come in enter and exit pairs for activity_open, close, open and screen.
     * Like every class here, the entries are listed alphabetically.
     */
    public static final class AnimIds {
        public static final int activity_open_enter = R.anim.activity_open_enter;
        public static final int activity_open_exit = R.anim.activity_open_exit;
        public static final int close_enter = R.anim.close_enter;
        public static final int close_exit = R.anim.close_exit;
        public static final int open_enter = R.anim.open_enter;
        public static final int open_exit = R.anim.open_exit;
        /**
         * The camel-case names must match the resource names exactly, because R keeps each
         * resource's name as its field name.
         */
        public static final int screenEnter = R.anim.screenEnter;
        public static final int screenExit = R.anim.screenExit;
    }

    /**
     * Colour ids: three numbered refresh_progress entries, plus two wheel colours for the bar and
     * the rim.
     */
    public static final class ColorIds {
        public static final int refresh_progress_1 = R.color.refresh_progress_1;
        public static final int refresh_progress_2 = R.color.refresh_progress_2;
        public static final int refresh_progress_3 = R.color.refresh_progress_3;
        public static final int wheelBarColor = R.color.wheelBarColor;
        public static final int wheelRimColor = R.color.wheelRimColor;
    }

    /**
     * Only the dimension ids live here; the dimension values themselves are resolved from
     * resources when code asks for them.
     */
    public static final class DimenIds {
        public static final int action_bar_auto_hide_min_y = R.dimen.action_bar_auto_hide_min_y;
        public static final int action_bar_auto_hide_sensitivity = R.dimen.action_bar_auto_hide_sensitivity;
        public static final int section_item_width = R.dimen.section_item_width;
    }

    /**
     * Drawable ids. The fourteen ic_navdrawer_ entries share their suffixes one for one with the
     * fourteen navdrawer_item_ entries in StringIds.
     */
    public static final class DrawableIds {
        public static final int audioButton = R.drawable.audioButton;
        public static final int ic_back = R.drawable.ic_back;
        public static final int ic_bookmark_empty = R.drawable.ic_bookmark_empty;
        public static final int ic_bookmark_filled = R.drawable.ic_bookmark_filled;
        public static final int ic_navdrawer_about = R.drawable.ic_navdrawer_about;
        public static final int ic_navdrawer_category = R.drawable.ic_navdrawer_category;
        public static final int ic_navdrawer_contact_us = R.drawable.ic_navdrawer_contact_us;
        public static final int ic_navdrawer_logout = R.drawable.ic_navdrawer_logout;
        public static final int ic_navdrawer_my_purchased = R.drawable.ic_navdrawer_my_purchased;
        public static final int ic_navdrawer_rate_this_app = R.drawable.ic_navdrawer_rate_this_app;
        public static final int ic_navdrawer_redeem = R.drawable.ic_navdrawer_redeem;
        public static final int ic_navdrawer_share_promotion = R.drawable.ic_navdrawer_share_promotion;
        public static final int ic_navdrawer_sign_in = R.drawable.ic_navdrawer_sign_in;
        public static final int ic_navdrawer_sign_up = R.drawable.ic_navdrawer_sign_up;
        public static final int ic_navdrawer_store_home = R.drawable.ic_navdrawer_store_home;
        public static final int ic_navdrawer_tell_a_friend = R.drawable.ic_navdrawer_tell_a_friend;
        public static final int ic_navdrawer_verify = R.drawable.ic_navdrawer_verify;
        public static final int ic_navdrawer_writer = R.drawable.ic_navdrawer_writer;
        public static final int ic_navigation_back = R.drawable.ic_navigation_back;
    }

    /**
     * Ids from R.id, listed alphabetically. Nine of them begin with action_.
     */
    public static final class IdRes {
        public static final int action_bookmark = R.id.action_bookmark;
        public static final int action_bookmarks = R.id.action_bookmarks;
        public static final int action_download = R.id.action_download;
        public static final int action_reading_settings = R.id.action_reading_settings;
        public static final int action_refresh = R.id.action_refresh;
        public static final int action_remove = R.id.action_remove;
        public static final int action_search = R.id.action_search;
        public static final int action_share = R.id.action_share;
        public static final int action_subscribe = R.id.action_subscribe;
        public static final int article_web_view = R.id.article_web_view;
        public static final int audio_player = R.id.audio_player;
        public static final int audio_player_layout = R.id.audio_player_layout;
        public static final int audio_seek = R.id.audio_seek;
        public static final int audio_timer = R.id.audio_timer;
        public static final int audio_title = R.id.audio_title;
        public static final int background_image = R.id.background_image;
        public static final int bookmark_book_title = R.id.bookmark_book_title;
        public static final int bookmark_title = R.id.bookmark_title;
        public static final int bottom_panel = R.id.bottom_panel;
        public static final int content_container = R.id.content_container;
        public static final int download_button = R.id.download_button;
        public static final int download_button_container = R.id.download_button_container;
        public static final int download_progress = R.id.download_progress;
        public static final int header_content = R.id.header_content;
        public static final int header_text = R.id.header_text;
        public static final int info_container = R.id.info_container;
        public static final int item_subtitle = R.id.item_subtitle;
        public static final int item_title = R.id.item_title;
        public static final int lane_layout = R.id.lane_layout;
        public static final int list_view = R.id.list_view;
        public static final int microphone = R.id.microphone;
        public static final int note_text = R.id.note_text;
        public static final int note_view = R.id.note_view;
        public static final int photo_caption = R.id.photo_caption;
        public static final int photo_title = R.id.photo_title;
        public static final int photo_view = R.id.photo_view;
        public static final int play_button = R.id.play_button;
        public static final int player_status = R.id.player_status;
        public static final int private_title = R.id.private_title;
        public static final int progress_layout = R.id.progress_layout;
        public static final int progress_message = R.id.progress_message;
        public static final int progress_title = R.id.progress_title;
        public static final int progress_wheel = R.id.progress_wheel;
        public static final int pull_to_refresh = R.id.pull_to_refresh;
        public static final int reading_settings = R.id.reading_settings;
        public static final int section_list = R.id.section_list;
        public static final int subscribe_button = R.id.subscribe_button;
        public static final int subtitle_text = R.id.subtitle_text;
        public static final int swipe_refresh_layout = R.id.swipe_refresh_layout;
        public static final int title_text = R.id.title_text;
        public static final int toolbar_actionbar = R.id.toolbar_actionbar;
        public static final int view_pager = R.id.view_pager;
    }

    /**
     * Five layout ids: two named activity_ and three named page_.
     */
    public static final class LayoutIds {
        public static final int activity_article = R.layout.activity_article;
        public static final int activity_lane = R.layout.activity_lane;
        public static final int page_article = R.layout.page_article;
        public static final int page_photo = R.layout.page_photo;
        public static final int page_private_content = R.layout.page_private_content;
    }

    /**
     * Four more layout ids from R.layout, the same resource type as LayoutIds.
     */
    public static final class LayoutRes {
        public static final int bookmark_list_item = R.layout.bookmark_list_item;
        public static final int fragment_bookmark_list = R.layout.fragment_bookmark_list;
        public static final int fragment_item_list = R.layout.fragment_item_list;
        public static final int item_list_row = R.layout.item_list_row;
    }

    /**
     * Two ids from R.menu.
     */
    public static final class MenuIds {
        public static final int article = R.menu.article;
        public static final int lane_menu = R.menu.lane_menu;
    }

    /**
     * String ids. Several similar names cover network trouble (error_network, network_error,
     * network_unavailable, no_network_connection, noNetworkMessage and noNetworkTitle), and each
     * one is a separate resource with its own id.
     */
    public static final class StringIds {
        public static final int days = R.string.days;
        public static final int download_to_device = R.string.download_to_device;
        public static final int downloaded = R.string.downloaded;
        public static final int downloading = R.string.downloading;
        public static final int downloading_audio = R.string.downloading_audio;
        public static final int downloading_video = R.string.downloading_video;
        public static final int error_general = R.string.error_general;
        public static final int error_message = R.string.error_message;
        public static final int error_network = R.string.error_network;
        public static final int error_title = R.string.error_title;
        public static final int lane_load_failed = R.string.lane_load_failed;
        public static final int loading = R.string.loading;
        public static final int minutes = R.string.minutes;
        /**
         * Fourteen navdrawer_item_ strings, one for each ic_navdrawer_ drawable suffix.
         */
        public static final int navdrawer_item_about = R.string.navdrawer_item_about;
        public static final int navdrawer_item_category = R.string.navdrawer_item_category;
        public static final int navdrawer_item_contact_us = R.string.navdrawer_item_contact_us;
        public static final int navdrawer_item_logout = R.string.navdrawer_item_logout;
        public static final int navdrawer_item_my_purchased = R.string.navdrawer_item_my_purchased;
        public static final int navdrawer_item_rate_this_app = R.string.navdrawer_item_rate_this_app;
        public static final int navdrawer_item_redeem = R.string.navdrawer_item_redeem;
        public static final int navdrawer_item_share_promotion = R.string.navdrawer_item_share_promotion;
        public static final int navdrawer_item_sign_in = R.string.navdrawer_item_sign_in;
        public static final int navdrawer_item_sign_up = R.string.navdrawer_item_sign_up;
        public static final int navdrawer_item_store_home = R.string.navdrawer_item_store_home;
        public static final int navdrawer_item_tell_a_friend = R.string.navdrawer_item_tell_a_friend;
        public static final int navdrawer_item_verify = R.string.navdrawer_item_verify;
        public static final int navdrawer_item_writer = R.string.navdrawer_item_writer;
        public static final int network_error = R.string.network_error;
        public static final int network_unavailable = R.string.network_unavailable;
        public static final int noNetworkMessage = R.string.noNetworkMessage;
        public static final int noNetworkTitle = R.string.noNetworkTitle;
        public static final int no_network_connection = R.string.no_network_connection;
        public static final int progress_dialog_message = R.string.progress_dialog_message;
        public static final int reach_limit_message = R.string.reach_limit_message;
        public static final int reach_limit_title = R.string.reach_limit_title;
        /**
         * The reading_ entries fall into groups: two alignments, larger and smaller, three modes
         * and three themes.
         */
        public static final int reading_align_justify = R.string.reading_align_justify;
        public static final int reading_align_left = R.string.reading_align_left;
        public static final int reading_larger = R.string.reading_larger;
        public static final int reading_mode_pages = R.string.reading_mode_pages;
        public static final int reading_mode_readability = R.string.reading_mode_readability;
        public static final int reading_mode_scroll = R.string.reading_mode_scroll;
        public static final int reading_smaller = R.string.reading_smaller;
        public static final int reading_theme_night = R.string.reading_theme_night;
        public static final int reading_theme_sepia = R.string.reading_theme_sepia;
        public static final int reading_theme_white = R.string.reading_theme_white;
        public static final int restricted_message = R.string.restricted_message;
        public static final int restricted_title = R.string.restricted_title;
    }
}
