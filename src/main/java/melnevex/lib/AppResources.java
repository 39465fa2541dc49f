package melnevex.lib;

import com.melnevex.buffet.R;

/** Resource ids under the names the code uses: each field is the R field of the same name and type. */
public final class AppResources {
    private AppResources() {}

    public static final class Anim {
        public static final int fadeIn = R.anim.fadeIn;
        public static final int fadeOut = R.anim.fadeOut;
        public static final int hint_fade = R.anim.hint_fade;
        public static final int overlay_in = R.anim.overlay_in;
        public static final int overlay_out = R.anim.overlay_out;
        public static final int panelHide = R.anim.panelHide;
        public static final int panelShow = R.anim.panelShow;
        public static final int tapFade = R.anim.tapFade;
        public static final int tapPageEffect = R.anim.tapPageEffect;
    }

    public static final class ArrayIds {
    }

    public static final class ColorIds {
        public static final int iconTint = R.color.iconTint;
        public static final int icon_tint = R.color.icon_tint;
    }

    public static final class DimenIds {
        public static final int actionIconMargin = R.dimen.actionIconMargin;
        public static final int actionIconPadding = R.dimen.actionIconPadding;
        public static final int action_icon_margin = R.dimen.action_icon_margin;
        public static final int action_icon_padding = R.dimen.action_icon_padding;
        public static final int action_icon_size = R.dimen.action_icon_size;
        public static final int bottomBadgeSize = R.dimen.bottomBadgeSize;
        public static final int header_padding = R.dimen.header_padding;
        public static final int topBadgeSize = R.dimen.topBadgeSize;
        public static final int videoZoomButtonSize = R.dimen.videoZoomButtonSize;
    }

    public static final class DrawableIds {
        public static final int ICON_PRIMARY = R.drawable.ICON_PRIMARY;
        public static final int ICON_SECONDARY = R.drawable.ICON_SECONDARY;
        public static final int actionIconBackground = R.drawable.actionIconBackground;
        public static final int action_icon_background = R.drawable.action_icon_background;
        public static final int badge_background = R.drawable.badge_background;
        public static final int badge_frame_background = R.drawable.badge_frame_background;
        public static final int blingActive = R.drawable.blingActive;
        public static final int blingInactive = R.drawable.blingInactive;
        public static final int bookmarkIcon = R.drawable.bookmarkIcon;
        public static final int bookmarkRibbonIcon = R.drawable.bookmarkRibbonIcon;
        public static final int bookmark_icon = R.drawable.bookmark_icon;
        public static final int bookmark_ribbon = R.drawable.bookmark_ribbon;
        public static final int bottomBadge = R.drawable.bottomBadge;
        public static final int btnVideoZoom = R.drawable.btnVideoZoom;
        public static final int buttonHighlight = R.drawable.buttonHighlight;
        public static final int copyIcon = R.drawable.copyIcon;
        public static final int corner_icon = R.drawable.corner_icon;
        public static final int cover_placeholder = R.drawable.cover_placeholder;
        public static final int doublePageModeIcon = R.drawable.doublePageModeIcon;
        public static final int double_page = R.drawable.double_page;
        public static final int dropdownArrow = R.drawable.dropdownArrow;
        public static final int gridIcon = R.drawable.gridIcon;
        public static final int icBooking = R.drawable.icBooking;
        public static final int icBookmark = R.drawable.icBookmark;
        public static final int icDoublePage = R.drawable.icDoublePage;
        public static final int icHighlight = R.drawable.icHighlight;
        public static final int icOrientationLocked = R.drawable.icOrientationLocked;
        public static final int icOrientationUnlocked = R.drawable.icOrientationUnlocked;
        public static final int icSinglePage = R.drawable.icSinglePage;
        public static final int icTableOfContent = R.drawable.icTableOfContent;
        public static final int icThemeNight = R.drawable.icThemeNight;
        public static final int icThemeNormal = R.drawable.icThemeNormal;
        public static final int icThemeSepia = R.drawable.icThemeSepia;
        public static final int ic_badge_framed_first = R.drawable.ic_badge_framed_first;
        public static final int ic_badge_framed_fourth = R.drawable.ic_badge_framed_fourth;
        public static final int ic_badge_framed_second = R.drawable.ic_badge_framed_second;
        public static final int ic_badge_framed_third = R.drawable.ic_badge_framed_third;
        public static final int ic_dropdown = R.drawable.ic_dropdown;
        public static final int ic_primary_action = R.drawable.ic_primary_action;
        public static final int ic_secondary_action = R.drawable.ic_secondary_action;
        public static final int ic_tertiary_action = R.drawable.ic_tertiary_action;
        public static final int ic_view_grid = R.drawable.ic_view_grid;
        public static final int ic_view_list = R.drawable.ic_view_list;
        public static final int iconEmbeddedVideo = R.drawable.iconEmbeddedVideo;
        public static final int indicator_icon = R.drawable.indicator_icon;
        public static final int interactiveHighlight = R.drawable.interactiveHighlight;
        public static final int listIcon = R.drawable.listIcon;
        public static final int moveIcon = R.drawable.moveIcon;
        public static final int orientationLockedIcon = R.drawable.orientationLockedIcon;
        public static final int orientationUnlockedIcon = R.drawable.orientationUnlockedIcon;
        public static final int overlay_icon = R.drawable.overlay_icon;
        public static final int pageLoading = R.drawable.pageLoading;
        public static final int pageLoadingIcon = R.drawable.pageLoadingIcon;
        public static final int page_hint = R.drawable.page_hint;
        public static final int page_locked = R.drawable.page_locked;
        public static final int page_unlocked = R.drawable.page_unlocked;
        public static final int pauseIcon = R.drawable.pauseIcon;
        public static final int pauseSmallIcon = R.drawable.pauseSmallIcon;
        public static final int playIcon = R.drawable.playIcon;
        public static final int playSmallIcon = R.drawable.playSmallIcon;
        public static final int popupItemIcon = R.drawable.popupItemIcon;
        public static final int removeIcon = R.drawable.removeIcon;
        public static final int rotation_locked = R.drawable.rotation_locked;
        public static final int rotation_unlocked = R.drawable.rotation_unlocked;
        public static final int settingsIcon = R.drawable.settingsIcon;
        public static final int singlePageModeIcon = R.drawable.singlePageModeIcon;
        public static final int singlePageOff = R.drawable.singlePageOff;
        public static final int singlePageOn = R.drawable.singlePageOn;
        public static final int single_page = R.drawable.single_page;
        public static final int slideshowIcon = R.drawable.slideshowIcon;
        public static final int themeNightIcon = R.drawable.themeNightIcon;
        public static final int themeNormalIcon = R.drawable.themeNormalIcon;
        public static final int themeSepiaIcon = R.drawable.themeSepiaIcon;
        public static final int theme_night = R.drawable.theme_night;
        public static final int theme_normal = R.drawable.theme_normal;
        public static final int theme_sepia = R.drawable.theme_sepia;
        public static final int toc_icon = R.drawable.toc_icon;
        public static final int topBadge = R.drawable.topBadge;
        public static final int widgetHighlight = R.drawable.widgetHighlight;
    }

    public static final class Id {
        public static final int actionBar = R.id.actionBar;
        public static final int actions_layout = R.id.actions_layout;
        public static final int addCollection = R.id.addCollection;
        public static final int arrowPopupAbove = R.id.arrowPopupAbove;
        public static final int arrowPopupBelow = R.id.arrowPopupBelow;
        public static final int arrow_above = R.id.arrow_above;
        public static final int arrow_below = R.id.arrow_below;
        public static final int arrow_left = R.id.arrow_left;
        public static final int arrow_right = R.id.arrow_right;
        public static final int audioButton = R.id.audioButton;
        public static final int author_text = R.id.author_text;
        public static final int backButton = R.id.backButton;
        public static final int back_button = R.id.back_button;
        public static final int badge_image = R.id.badge_image;
        public static final int bookTitle = R.id.bookTitle;
        public static final int bookTitleLabel = R.id.bookTitleLabel;
        public static final int book_title = R.id.book_title;
        public static final int bookmarkButton = R.id.bookmarkButton;
        public static final int bookmarkClose = R.id.bookmarkClose;
        public static final int bookmarkEditButton = R.id.bookmarkEditButton;
        public static final int bookmarkList = R.id.bookmarkList;
        public static final int bookmarkRibbon = R.id.bookmarkRibbon;
        public static final int bookmarkTab = R.id.bookmarkTab;
        public static final int bookmark_button = R.id.bookmark_button;
        public static final int bookmark_indicator = R.id.bookmark_indicator;
        public static final int bottomBar = R.id.bottomBar;
        public static final int brightnessButton = R.id.brightnessButton;
        public static final int brightness_bar = R.id.brightness_bar;
        public static final int brightness_button = R.id.brightness_button;
        public static final int button_cancel = R.id.button_cancel;
        public static final int button_change_password = R.id.button_change_password;
        public static final int button_ok = R.id.button_ok;
        public static final int button_remove_password = R.id.button_remove_password;
        public static final int button_set_password = R.id.button_set_password;
        public static final int cancelButton = R.id.cancelButton;
        public static final int cancel_button = R.id.cancel_button;
        public static final int category_container = R.id.category_container;
        public static final int category_initial = R.id.category_initial;
        public static final int category_label = R.id.category_label;
        public static final int chapterItemTitle = R.id.chapterItemTitle;
        public static final int chapterList = R.id.chapterList;
        public static final int chapterTab = R.id.chapterTab;
        public static final int chapterTabs = R.id.chapterTabs;
        public static final int chapterTitleLabel = R.id.chapterTitleLabel;
        public static final int chapter_title = R.id.chapter_title;
        public static final int chapter_title_bottom = R.id.chapter_title_bottom;
        public static final int checkbox_age_17 = R.id.checkbox_age_17;
        public static final int checkbox_under_17 = R.id.checkbox_under_17;
        public static final int closeSearchButton = R.id.closeSearchButton;
        public static final int closeTab = R.id.closeTab;
        public static final int close_button = R.id.close_button;
        public static final int collectionButton = R.id.collectionButton;
        public static final int collectionList = R.id.collectionList;
        public static final int contentContainer = R.id.contentContainer;
        public static final int controlPanel = R.id.controlPanel;
        public static final int countText = R.id.countText;
        public static final int count_label = R.id.count_label;
        public static final int coverImage = R.id.coverImage;
        public static final int cover_image = R.id.cover_image;
        public static final int deleteButton = R.id.deleteButton;
        public static final int dialog_checkbox = R.id.dialog_checkbox;
        public static final int dialog_description = R.id.dialog_description;
        public static final int dialog_extra_icon = R.id.dialog_extra_icon;
        public static final int dialog_first_button = R.id.dialog_first_button;
        public static final int dialog_icon = R.id.dialog_icon;
        public static final int dialog_input = R.id.dialog_input;
        public static final int dialog_label = R.id.dialog_label;
        public static final int dialog_list = R.id.dialog_list;
        public static final int dialog_second_button = R.id.dialog_second_button;
        public static final int dialog_third_button = R.id.dialog_third_button;
        public static final int dialog_title = R.id.dialog_title;
        public static final int download_progress = R.id.download_progress;
        public static final int edit_confirm_password = R.id.edit_confirm_password;
        public static final int edit_password = R.id.edit_password;
        public static final int emptyStateContainer = R.id.emptyStateContainer;
        public static final int empty_container = R.id.empty_container;
        public static final int epubWebView = R.id.epubWebView;
        public static final int epub_web_view = R.id.epub_web_view;
        public static final int fontButton = R.id.fontButton;
        public static final int font_button = R.id.font_button;
        public static final int font_size_14 = R.id.font_size_14;
        public static final int font_size_16 = R.id.font_size_16;
        public static final int font_size_18 = R.id.font_size_18;
        public static final int font_size_20 = R.id.font_size_20;
        public static final int font_size_22 = R.id.font_size_22;
        public static final int font_size_24 = R.id.font_size_24;
        public static final int font_size_group = R.id.font_size_group;
        public static final int go_button = R.id.go_button;
        public static final int headerLayout = R.id.headerLayout;
        public static final int imgBooking = R.id.imgBooking;
        public static final int imgBookmark = R.id.imgBookmark;
        public static final int imgBrightness = R.id.imgBrightness;
        public static final int imgColorMode = R.id.imgColorMode;
        public static final int imgFont = R.id.imgFont;
        public static final int imgLockOrientation = R.id.imgLockOrientation;
        public static final int imgLockScreen = R.id.imgLockScreen;
        public static final int imgNextChapter = R.id.imgNextChapter;
        public static final int imgNextPageHint = R.id.imgNextPageHint;
        public static final int imgPreviousChapter = R.id.imgPreviousChapter;
        public static final int imgPreviousPageHint = R.id.imgPreviousPageHint;
        public static final int imgTableOfContent = R.id.imgTableOfContent;
        public static final int itemButton = R.id.itemButton;
        public static final int itemText = R.id.itemText;
        public static final int item_badge = R.id.item_badge;
        public static final int item_check_box = R.id.item_check_box;
        public static final int item_check_overlay = R.id.item_check_overlay;
        public static final int item_container = R.id.item_container;
        public static final int item_cover = R.id.item_cover;
        public static final int item_footer = R.id.item_footer;
        public static final int item_icon = R.id.item_icon;
        public static final int item_menu_button = R.id.item_menu_button;
        public static final int item_progress = R.id.item_progress;
        public static final int item_subtitle = R.id.item_subtitle;
        public static final int item_thumbnail = R.id.item_thumbnail;
        public static final int item_title = R.id.item_title;
        public static final int layoutBottomBar = R.id.layoutBottomBar;
        public static final int layoutContent = R.id.layoutContent;
        public static final int layoutHeaderBar = R.id.layoutHeaderBar;
        public static final int layoutMask = R.id.layoutMask;
        public static final int layoutPageNumberBottomBar = R.id.layoutPageNumberBottomBar;
        public static final int layout_toggle_button = R.id.layout_toggle_button;
        public static final int leftContainer = R.id.leftContainer;
        public static final int leftPageIndicator = R.id.leftPageIndicator;
        public static final int leftThumbnail = R.id.leftThumbnail;
        public static final int lock_image = R.id.lock_image;
        public static final int ic_back = R.drawable.ic_back;
    }

    public static final class Id {
        public static final int background_image = R.id.background_image;
        public static final int containerView = R.id.containerView;
        public static final int download_progress = R.id.download_progress;
        public static final int item_subtitle = R.id.item_subtitle;
        public static final int item_title = R.id.item_title;
        public static final int overlayView = R.id.overlayView;
        public static final int progressBar = R.id.progressBar;
        public static final int progress_bar = R.id.progress_bar;
        public static final int lock_screen_button = R.id.lock_screen_button;
        public static final int mediaButton = R.id.mediaButton;
        public static final int mediaControllerAnchor = R.id.mediaControllerAnchor;
        public static final int mediaIcon = R.id.mediaIcon;
        public static final int menuLayout = R.id.menuLayout;
        public static final int multiSelectButton = R.id.multiSelectButton;
        public static final int nextChapterButton = R.id.nextChapterButton;
        public static final int next_button = R.id.next_button;
        public static final int next_chapter_button = R.id.next_chapter_button;
        public static final int orientationLockButton = R.id.orientationLockButton;
        public static final int pageLabel = R.id.pageLabel;
        public static final int pageModeButton = R.id.pageModeButton;
        public static final int pageSeekBar = R.id.pageSeekBar;
        public static final int pageThumbnail = R.id.pageThumbnail;
        public static final int pageTitle = R.id.pageTitle;
        public static final int page_back_hint = R.id.page_back_hint;
        public static final int page_forward_hint = R.id.page_forward_hint;
        public static final int page_info = R.id.page_info;
        public static final int page_info_bottom = R.id.page_info_bottom;
        public static final int page_info_top = R.id.page_info_top;
        public static final int page_mode_button = R.id.page_mode_button;
        public static final int page_seek_bar = R.id.page_seek_bar;
        public static final int panelBookTitle = R.id.panelBookTitle;
        public static final int panelChapterTitle = R.id.panelChapterTitle;
        public static final int panelPageLabel = R.id.panelPageLabel;
        public static final int popupBackground = R.id.popupBackground;
        public static final int popup_anchor = R.id.popup_anchor;
        public static final int prev_button = R.id.prev_button;
        public static final int previousChapterButton = R.id.previousChapterButton;
        public static final int previous_chapter_button = R.id.previous_chapter_button;
        public static final int progressBar = R.id.progressBar;
        public static final int progress_bar = R.id.progress_bar;
        public static final int queueClearButton = R.id.queueClearButton;
        public static final int queueEditButton = R.id.queueEditButton;
        public static final int queueHeader = R.id.queueHeader;
        public static final int queueRecyclerView = R.id.queueRecyclerView;
        public static final int queueRestartButton = R.id.queueRestartButton;
        public static final int reader_footer = R.id.reader_footer;
        public static final int reader_header = R.id.reader_header;
        public static final int reader_overlay = R.id.reader_overlay;
        public static final int recyclerView = R.id.recyclerView;
        public static final int recycler_view = R.id.recycler_view;
        public static final int retryButton = R.id.retryButton;
        public static final int rightContainer = R.id.rightContainer;
        public static final int rightPageIndicator = R.id.rightPageIndicator;
        public static final int rightThumbnail = R.id.rightThumbnail;
        public static final int saveButton = R.id.saveButton;
        public static final int scroller = R.id.scroller;
        public static final int searchButton = R.id.searchButton;
        public static final int searchEditText = R.id.searchEditText;
        public static final int search_close_button = R.id.search_close_button;
        public static final int search_field = R.id.search_field;
        public static final int search_open_button = R.id.search_open_button;
        public static final int seek_container = R.id.seek_container;
        public static final int seekbarPageChanger = R.id.seekbarPageChanger;
        public static final int selectAllButton = R.id.selectAllButton;
        public static final int select_all_button = R.id.select_all_button;
        public static final int select_button = R.id.select_button;
        public static final int selection_container = R.id.selection_container;
        public static final int sortContainer = R.id.sortContainer;
        public static final int sortLabel = R.id.sortLabel;
        public static final int sort_button = R.id.sort_button;
        public static final int subtitle_text = R.id.subtitle_text;
        public static final int swipeLayout = R.id.swipeLayout;
        public static final int swipeRefresh = R.id.swipeRefresh;
        public static final int swipe_layout = R.id.swipe_layout;
        public static final int swipe_refresh_layout = R.id.swipe_refresh_layout;
        public static final int tabBookmark = R.id.tabBookmark;
        public static final int tab_title = R.id.tab_title;
        public static final int text_confirm_password = R.id.text_confirm_password;
        public static final int text_header = R.id.text_header;
        public static final int text_password_title = R.id.text_password_title;
        public static final int themeButton = R.id.themeButton;
        public static final int theme_button = R.id.theme_button;
        public static final int thumbnailClose = R.id.thumbnailClose;
        public static final int thumbnailGrid = R.id.thumbnailGrid;
        public static final int titleText = R.id.titleText;
        public static final int title_text = R.id.title_text;
        public static final int tocButton = R.id.tocButton;
        public static final int toc_button = R.id.toc_button;
        public static final int toc_tab = R.id.toc_tab;
        public static final int toolbar = R.id.toolbar;
        public static final int topBar = R.id.topBar;
        public static final int txtBottomPageNumber = R.id.txtBottomPageNumber;
        public static final int txtHeaderChapter = R.id.txtHeaderChapter;
        public static final int txtHeaderTitle = R.id.txtHeaderTitle;
        public static final int txtMaskChapter = R.id.txtMaskChapter;
        public static final int txtMaskPageNumber = R.id.txtMaskPageNumber;
        public static final int txtMaskTitle = R.id.txtMaskTitle;
        public static final int url_bar = R.id.url_bar;
        public static final int url_input = R.id.url_input;
        public static final int user_id_text = R.id.user_id_text;
        public static final int viewToggleButton = R.id.viewToggleButton;
        public static final int webContainer = R.id.webContainer;
        public static final int webViewEpub = R.id.webViewEpub;
        public static final int web_container = R.id.web_container;
        public static final int web_view = R.id.web_view;
    }

    public static final class ImageIds {
        public static final int fade_in = R.anim.fade_in;
    }

    public static final class IntegerIds {
        public static final int emptyCategorySpanCount = R.integer.emptyCategorySpanCount;
        public static final int gridSpanCount = R.integer.gridSpanCount;
        public static final int grid_span_count = R.integer.grid_span_count;
    }

    public static final class Layout {
        public static final int activity_epub_use_listspan = R.layout.activity_epub_use_listspan;
        public static final int dialog_action = R.layout.dialog_action;
        public static final int dialog_input = R.layout.dialog_input;
        public static final int dialog_list = R.layout.dialog_list;
        public static final int dialog_list_icon = R.layout.dialog_list_icon;
        public static final int dialog_two_button = R.layout.dialog_two_button;
        public static final int dialog_two_button_checkbox = R.layout.dialog_two_button_checkbox;
        public static final int quick_action_item = R.layout.quick_action_item;
        public static final int quick_action_popup = R.layout.quick_action_popup;
        public static final int quick_action_popup_first = R.layout.quick_action_popup_first;
        public static final int quick_action_popup_second = R.layout.quick_action_popup_second;
        public static final int quick_action_popup_third = R.layout.quick_action_popup_third;
    }

    public static final class Layout2 {
        public static final int actionPopup = R.layout.actionPopup;
        public static final int action_popup = R.layout.action_popup;
        public static final int action_popup_menu = R.layout.action_popup_menu;
        public static final int activityEpub = R.layout.activityEpub;
        public static final int activity_setting = R.layout.activity_setting;
        public static final int activity_skill_lane_connect = R.layout.activity_skill_lane_connect;
        public static final int browseToolbar = R.layout.browseToolbar;
        public static final int chapterChooserDialog = R.layout.chapterChooserDialog;
        public static final int chapterListItem = R.layout.chapterListItem;
        public static final int collectionPopup = R.layout.collectionPopup;
        public static final int dialogBookmark = R.layout.dialogBookmark;
        public static final int dialogThumbnail = R.layout.dialogThumbnail;
        public static final int dialog_parental_control = R.layout.dialog_parental_control;
        public static final int dialog_parental_password = R.layout.dialog_parental_password;
        public static final int disneyReader = R.layout.disneyReader;
        public static final int downloadQueue = R.layout.downloadQueue;
        public static final int fragment_item_list = R.layout.fragment_item_list;
        public static final int gridItem = R.layout.gridItem;
        public static final int issue_item_view = R.layout.issue_item_view;
        public static final int fragment_item_list = R.layout.fragment_item_list;
        public static final int item_grid = R.layout.item_grid;
        public static final int item_list = R.layout.item_list;
        public static final int libraryFragment = R.layout.libraryFragment;
        public static final int listItem = R.layout.listItem;
        public static final int multiSelectToolbar = R.layout.multiSelectToolbar;
        public static final int restoreToolbar = R.layout.restoreToolbar;
        public static final int retryView = R.layout.retryView;
        public static final int swipeItem = R.layout.swipeItem;
        public static final int toolbar_multiple = R.layout.toolbar_multiple;
        public static final int toolbar_restore = R.layout.toolbar_restore;
        public static final int toolbar_single = R.layout.toolbar_single;
    }

    public static final class ResourceIds {
        public static final int isLandscape = R.bool.isLandscape;
    }

    public static final class StringIds {
        public static final int addCollectionTitle = R.string.addCollectionTitle;
        public static final int added = R.string.added;
        public static final int days = R.string.days;
        public static final int minutes = R.string.minutes;
        public static final int no_network_message = R.string.no_network_message;
        public static final int all = R.string.all;
        public static final int allCollection = R.string.allCollection;
        public static final int bookmark = R.string.bookmark;
        public static final int cancel = R.string.cancel;
        public static final int change_audio_format = R.string.change_audio_format;
        public static final int change_format = R.string.change_format;
        public static final int change_skill_lane_format = R.string.change_skill_lane_format;
        public static final int clearQueueMessage = R.string.clearQueueMessage;
        public static final int clearQueueTitle = R.string.clearQueueTitle;
        public static final int collectionManagerAdd = R.string.collectionManagerAdd;
        public static final int collectionManagerClose = R.string.collectionManagerClose;
        public static final int collectionManagerEdit = R.string.collectionManagerEdit;
        public static final int collectionManagerTitle = R.string.collectionManagerTitle;
        public static final int confirm = R.string.confirm;
        public static final int content_warning_accept = R.string.content_warning_accept;
        public static final int content_warning_decline = R.string.content_warning_decline;
        public static final int content_warning_message = R.string.content_warning_message;
        public static final int content_warning_title = R.string.content_warning_title;
        public static final int copyAction = R.string.copyAction;
        public static final int date = R.string.date;
        public static final int defaultCollection2 = R.string.defaultCollection2;
        public static final int defaultCollection3 = R.string.defaultCollection3;
        public static final int defaultCollection4 = R.string.defaultCollection4;
        public static final int defaultCollection5 = R.string.defaultCollection5;
        public static final int defaultCollection6 = R.string.defaultCollection6;
        public static final int defaultCollection7 = R.string.defaultCollection7;
        public static final int defaultCollection8 = R.string.defaultCollection8;
        public static final int delete = R.string.delete;
        public static final int deleteBookmarkMessage = R.string.deleteBookmarkMessage;
        public static final int deleteBookmarkTitle = R.string.deleteBookmarkTitle;
        public static final int dialogCancel = R.string.dialogCancel;
        public static final int dialogConfirm = R.string.dialogConfirm;
        public static final int download = R.string.download;
        public static final int download_again = R.string.download_again;
        public static final int emptyNameError = R.string.emptyNameError;
        public static final int error_old_password_incorrect = R.string.error_old_password_incorrect;
        public static final int error_password_invalid = R.string.error_password_invalid;
        public static final int error_password_length = R.string.error_password_length;
        public static final int inputCancel = R.string.inputCancel;
        public static final int inputConfirm = R.string.inputConfirm;
        public static final int label_new_password = R.string.label_new_password;
        public static final int ofLabel = R.string.ofLabel;
        public static final int pageLabel = R.string.pageLabel;
        public static final int popupItemLabel = R.string.popupItemLabel;
        public static final int primary_action = R.string.primary_action;
        public static final int queueEdit = R.string.queueEdit;
        public static final int queueEditDone = R.string.queueEditDone;
        public static final int queueGroupActive = R.string.queueGroupActive;
        public static final int queueGroupAll = R.string.queueGroupAll;
        public static final int queueGroupPending = R.string.queueGroupPending;
        public static final int recent = R.string.recent;
        public static final int renameCollectionTitle = R.string.renameCollectionTitle;
        public static final int restartQueueMessage = R.string.restartQueueMessage;
        public static final int restartQueueTitle = R.string.restartQueueTitle;
        public static final int restore = R.string.restore;
        public static final int restore_message_suffix = R.string.restore_message_suffix;
        public static final int save = R.string.save;
        public static final int secondary_action = R.string.secondary_action;
        public static final int selectedItems = R.string.selectedItems;
        public static final int selectedItemsSuffix = R.string.selectedItemsSuffix;
        public static final int sortAdded = R.string.sortAdded;
        public static final int sortDate = R.string.sortDate;
        public static final int sortDialogTitle = R.string.sortDialogTitle;
        public static final int sortRecent = R.string.sortRecent;
        public static final int sortSkipPrefixes = R.string.sortSkipPrefixes;
        public static final int sortTitle = R.string.sortTitle;
        public static final int sort_by = R.string.sort_by;
        public static final int tertiary_action = R.string.tertiary_action;
        public static final int title = R.string.title;
        public static final int title_change_password = R.string.title_change_password;
        public static final int wifi_dialog_message = R.string.wifi_dialog_message;
        public static final int wifi_dialog_negative = R.string.wifi_dialog_negative;
        public static final int wifi_dialog_positive = R.string.wifi_dialog_positive;
        public static final int wifi_dialog_title = R.string.wifi_dialog_title;
    }

    public static final class Styles {
        public static final int dialogAnimation = R.style.dialogAnimation;
        public static final int fullScreenDialog = R.style.fullScreenDialog;
        public static final int pop_down_center = R.style.pop_down_center;
        public static final int pop_down_far_edge = R.style.pop_down_far_edge;
        public static final int pop_down_left = R.style.pop_down_left;
        public static final int pop_down_right = R.style.pop_down_right;
        public static final int pop_up_center = R.style.pop_up_center;
        public static final int pop_up_far_edge = R.style.pop_up_far_edge;
        public static final int pop_up_left = R.style.pop_up_left;
        public static final int pop_up_right = R.style.pop_up_right;
        public static final int popupCenterAbove = R.style.popupCenterAbove;
        public static final int popupCenterBelow = R.style.popupCenterBelow;
        public static final int popupLeftAbove = R.style.popupLeftAbove;
        public static final int popupLeftBelow = R.style.popupLeftBelow;
        public static final int popupRightAbove = R.style.popupRightAbove;
        public static final int popupRightBelow = R.style.popupRightBelow;
        public static final int popupTopAbove = R.style.popupTopAbove;
        public static final int popupTopBelow = R.style.popupTopBelow;
        public static final int popup_down_center = R.style.popup_down_center;
        public static final int popup_down_left = R.style.popup_down_left;
        public static final int popup_down_right = R.style.popup_down_right;
        public static final int popup_down_split = R.style.popup_down_split;
        public static final int popup_up_center = R.style.popup_up_center;
        public static final int popup_up_left = R.style.popup_up_left;
        public static final int popup_up_right = R.style.popup_up_right;
        public static final int popup_up_split = R.style.popup_up_split;
        public static final int reader_dialog_night = R.style.reader_dialog_night;
        public static final int reader_dialog_normal = R.style.reader_dialog_normal;
        public static final int reader_dialog_sepia = R.style.reader_dialog_sepia;
        public static final int sortDialogTheme = R.style.sortDialogTheme;
        public static final int themeNightDialog = R.style.themeNightDialog;
        public static final int themeNormalDialog = R.style.themeNormalDialog;
        public static final int themeSepiaDialog = R.style.themeSepiaDialog;
        public static final int tocDialogNight = R.style.tocDialogNight;
        public static final int tocDialogNormal = R.style.tocDialogNormal;
        public static final int tocDialogSepia = R.style.tocDialogSepia;
    }

    public static final class Xml {
    }

    public static final class raw {
    }
}
