/*
 * Builds a navigation drawer menu and two modal dialogs, using only static methods and static
 * state. setupMenu fills a ListView with sectioned CategoryItem rows. The first section header
 * also carries a profile block. It then wires clicks so that each choice first notifies the
 * registered MenuListeners and then calls the matching MenuActionHandler method or starts an
 * intent. The confirm and trial dialogs share currentDialog and isDialogDismissed, so opening one
 * closes whichever is showing. Code that reads the static activity field, such as the profile
 * header taps and the download-queue entry, relies on setupMenu having run first, because only its
 * last step assigns that field.
 */
package melnevex.lib.ookbeeme;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.melnevex.buffet.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.adapter.SectionedAdapter;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.dialog.MessageDialog;
import melnevex.lib.ookbeeme.dialog.NotificationDialog;
import melnevex.lib.ookbeeme.dialog.UserProfileDialogFragment;
import melnevex.lib.ookbeeme.inbox.NotificationList;
import melnevex.lib.ookbeeme.item.CategoryItem;
import melnevex.lib.ookbeeme.item.CategoryRowView;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailInfo;
import melnevex.lib.ookbeeme.service.userapi.ProfileDetailResponse;
import melnevex.lib.ookbeeme.utils.LanguageSettingDialog;
import melnevex.lib.ookbeeme.utils.ProfileSettings;
import melnevex.lib.ui.download.DownloadQueueFragment;
import melnevex.lib.v3.app.AppConfig;

/**
 * Holds no instance state: every field and method is static, so all callers share one menu
 * adapter, one listener list, one current dialog and one activity reference.
 */
public class MainMenu {


    /**
     * Called for each selected menu row with that row's id, before the row's own action runs.
     */
    public interface MenuListener {
        void onMenuChanged(int menu);
    }

    /**
     * Receives the taps on the four text buttons of showTrialDialog. Each callback is followed by
     * dismissing the dialog through currentDialog.
     */
    public interface TrialDialogListener {
        void onTrialClick();

        void onUpgradeClick();

        void onSignInClick();

        void onLaterClick();
    }

    public static final String MAIN_APP_PACKAGE = "com.bookhub.bookhubapp";
    public static final String COMICS_APP_PACKAGE = "com.bookhub.bookhubcomics.android";
    public static final String MESSAGE_DIALOG_TAG = "message_dialog";
    public static final String NOTIFICATION_DIALOG_TAG = "notification_dialog";

    /**
     * Time in milliseconds between a row tap and its action, so that closing the drawer starts
     * before the chosen screen or dialog appears.
     */
    private static final int DELAY_MS = 350;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first loads
     * MainMenu. The item click handler in setupMenu uses it to defer menu actions.
     */
    private static Handler handler = new Handler();

    public static boolean menuFlag;
    /**
     * The dialog last built by showConfirmDialog or showTrialDialog. Each of them dismisses it and
     * sets it to null before building a new one.
     */
    public static Dialog currentDialog;
    /**
     * Becomes false just before a dialog is shown and true again when that dialog's dismiss
     * listener runs. It starts true, so no dialog counts as open before the first call.
     */
    public static boolean isDialogDismissed = true;

    /**
     * Read, together with profileSettings, when the notification entry in the profile header is
     * tapped. It stays null until other code assigns it, and a null value stops the post-login
     * path from opening the notification dialog.
     */
    public static NotificationList userAccount;
    public static ProfileSettings profileSettings;
    /**
     * Replaced on every populateMenu call. It is kept static so its country code can be read or
     * changed after the menu is built.
     */
    public static CategoryItem selectCountryItem;
    /**
     * The sectioned adapter most recently set on the menu list by populateMenu.
     */
    public static SectionedAdapter menuAdapter;
    /**
     * This field and the other static view fields below point to the views of the most recently
     * inflated profile header. Each header inflation reassigns them, so earlier header views are
     * no longer reachable through them.
     */
    public static TextView notificationCountView;
    public static TextView messageCountView;
    /**
     * Badge text for the header, together with notificationCount. A null value or "0" leaves the
     * badge as inflated.
     */
    public static String messageCount;
    public static String notificationCount;
    public static ImageView profileImage;
    public static AlertDialog alertDialog;
    public static ImageButton searchButton;
    public static String IMAGE_SIZE_SUFFIX = "?width=300&height=300";

    /**
     * Row ids. Each must be distinct, because onMenuItemSelected switches on them and
     * MenuListeners receive them as the changed menu.
     */
    private static final int MENU_LIBRARY = 99010;

    private static final int MENU_STORE = 99020;
    private static final int MENU_DISCOVER = 99021;
    private static final int MENU_SELECT_COUNTRY = 99022;

    private static final int MENU_FREE_TRIAL = 99030;
    private static final int MENU_PROMOTION = 99031;
    private static final int MENU_INFORMATION = 99033;

    private static final int MENU_MAIN_APP = 99040;
    private static final int MENU_GAMES = 99041;
    private static final int MENU_COMICS = 99042;
    private static final int MENU_BLOG = 99043;

    private static final int MENU_USER_GUIDE = 99050;
    private static final int MENU_FAQ = 99051;
    private static final int MENU_SUPPORT = 99052;
    private static final int MENU_SETTINGS = 99053;
    private static final int MENU_DEBUG = 99054;
    private static final int MENU_DOWNLOAD_QUEUE = 99055;
    private static final int MENU_SOCIAL = 99056;
    private static final int MENU_LANGUAGE = 99057;

    /**
     * Set by setupMenu before the menu is built, and read only by populateMenu to decide whether
     * the free-trial row exists.
     */
    private static boolean showFreeTrial = false;
    /**
     * Read while populating, so a change takes effect only on the next setupMenu call.
     */
    public static boolean showStore = true;
    /**
     * Created lazily by addListener. While it is null, notifying, removing and clearing do
     * nothing.
     */
    private static ArrayList<MenuListener> listeners;
    /**
     * Assigned by bindSearchButton at the end of setupMenu and null until then. The profile
     * header, the download queue, the language dialog paths and formatDisplayName read it.
     */
    private static FragmentActivity activity;

    /**
     * Shows a titled message dialog with one or two buttons, replacing any dialog still open from
     * this class, and returns the new dialog, which is also stored in currentDialog.
     */
    public static Dialog showConfirmDialog(final Context context, final boolean isCancelable,
                                           final String title, final String detail, final String positive,
                                           final String negative, final DialogInterface.OnClickListener positiveListener,
                                           final DialogInterface.OnClickListener negativeListener) {
        // Failures while dismissing the old dialog, such as a window that is no longer attached,
        // are swallowed. The finally block clears the field whatever happens, so the old dialog is
        // never reused.
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (final IllegalArgumentException e1) {
            // Do nothing.
        } catch (final Exception e2) {
            // Do nothing.
        } finally {
            currentDialog = null;
        }

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.me_custom_normal_dialog, null);
        final TextView txtTitle = (TextView) layout.findViewById(R.id.txt_title_dialog);
        final TextView txtDetail = (TextView) layout.findViewById(R.id.txtDetail);

        txtTitle.setText(title);
        txtDetail.setText(detail);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // isCancelable only decides whether the negative button is added. The builder's own
        // cancelable setting keeps its default, so back and outside touches can still close this
        // dialog.
        if (isCancelable) {
            builder.setPositiveButton(positive, positiveListener);
            builder.setNegativeButton(negative, negativeListener);
        } else {
            builder.setPositiveButton(positive, positiveListener);
        }
        currentDialog = builder.setView(layout).create();
        // Sets the shared flag back to true however the dialog closes: by a button, by back, or by
        // an outside touch.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogDismissed = true;
            }
        });
        // Set before show, so any code that checks the flag during showing sees the dialog as
        // open.
        isDialogDismissed = false;
        currentDialog.show();
        return currentDialog;
    }

    /**
     * Shows the upgrade prompt with up to four text buttons whose taps go to listener. Like
     * showConfirmDialog, it first dismisses and clears currentDialog.
     */
    public static Dialog showTrialDialog(final Context context,
                                         final String title, final String detail, final TrialDialogListener listener) {
        try {
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
        } catch (final IllegalArgumentException e1) {
            // Do nothing.
        } catch (final Exception e2) {
            // Do nothing.
        } finally {
            currentDialog = null;
        }

        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.me_custom_normal_dialog, null);
        final TextView txtTitle = (TextView) layout.findViewById(R.id.txt_title_dialog);
        final LinearLayout groupButton = (LinearLayout) layout.findViewById(R.id.group_button);

        // The button row of the shared layout is made visible here. showConfirmDialog leaves it as
        // inflated.
        groupButton.setVisibility(View.VISIBLE);

        final TextView txtTryFreeTrial = (TextView) layout.findViewById(R.id.txt_try_free_trial);
        final TextView txtUpgrade = (TextView) layout.findViewById(R.id.txt_upgrade);
        final TextView txtSignIn = (TextView) layout.findViewById(R.id.txt_signin);
        final TextView txtLater = (TextView) layout.findViewById(R.id.txt_later);

        // An unset preference counts as true, so the trial button is hidden unless the flag was
        // stored as false.
        boolean isHideTrialButton = AppPreferences.getAppPreferences(context).getBoolean("key_hide_menu_trial", true);
        if (isHideTrialButton) {
            txtTryFreeTrial.setVisibility(View.GONE);
        } else {
            txtTryFreeTrial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a null listener the tap does nothing and the dialog stays open.
                    // Otherwise the callback runs first and the dialog is then dismissed through
                    // the shared field.
                    if (listener != null) {
                        listener.onTrialClick();
                        currentDialog.dismiss();
                    }
                }
            });
        }

        txtUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUpgradeClick();
                    currentDialog.dismiss();
                }
            }
        });

        // Registered users lose the sign-in button. Upgrade and later are shown in every case.
        if (UserManager.getInstance().getSession().isRegistered()) {
            txtSignIn.setVisibility(View.GONE);
        } else {
            txtSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSignInClick();
                        currentDialog.dismiss();
                    }
                }
            });
        }

        txtLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onLaterClick();
                    currentDialog.dismiss();
                }
            }
        });

        txtTitle.setText(title);

        final TextView txtDetail = (TextView) layout.findViewById(R.id.txtDetail);
        txtDetail.setText(detail);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Returning true for an uncanceled back-key release consumes it, so back does not close
        // this dialog. Together with setCanceledOnTouchOutside(false) further down, the user
        // leaves the dialog through its buttons.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    return true;
                }
                return false;
            }
        });

        currentDialog = builder.setView(layout).create();
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                isDialogDismissed = true;
            }
        });
        isDialogDismissed = false;
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.show();
        return currentDialog;
    }

    /**
     * Entry point for the drawer. It stores showTrial, fills menuListView, sets item click
     * handling and binds the search button. The same releatedActivity goes to the click handler
     * and to bindSearchButton, so the static activity and the handler's activity match.
     */
    public static void setupMenu(final FragmentActivity releatedActivity, final MenuActionHandler menuActionHandler, final Context context, final ListView menuListView,
                                 final DrawerLayout drawerLayout, final boolean showTrial) {
        // Must come before buildMenu, because populateMenu reads showFreeTrial when deciding on
        // the free-trial row.
        showFreeTrial = showTrial;
        final ListView menu = buildMenu(releatedActivity, context, menuListView);
        menu.setBackgroundResource(R.color.md__defaultBackground);

        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                // The action is posted DELAY_MS (350 ms) later, while closeDrawers runs right
                // away. The drawer therefore starts closing before the selected screen opens.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onMenuItemSelected(parent, position, menuActionHandler, releatedActivity);
                    }
                }, DELAY_MS);
                DrawerManager.getInstance().closeDrawers();
            }
        });
        // Runs last and assigns the static activity field. Nothing that reads that field may run
        // before setupMenu finishes.
        bindSearchButton(drawerLayout, releatedActivity);
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice. Each removeListener call
     * drops only one occurrence.
     */
    public static void addListener(MenuListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
    }

    /**
     * Calls listeners in the order they were added. A listener must not add or remove listeners
     * inside onMenuChanged, since the for-each over the ArrayList would then throw
     * ConcurrentModificationException.
     */
    public static void notifyListeners(int menu) {
        if (listeners != null && listeners.size() > 0) {
            for (MenuListener listener : listeners) {
                listener.onMenuChanged(menu);
            }
        }
    }

    public static void removeListener(MenuListener lis) {
        if (listeners != null && listeners.size() > 0) {
            listeners.remove(lis);
        }
    }

    public static void clearListeners() {
        if (listeners != null && listeners.size() > 0) {
            listeners.clear();
        }
    }

    /**
     * Maps the tapped row to its action. The activity parameter is the one passed to setupMenu and
     * hides the static field of the same name. The download-queue case names MainMenu.activity
     * explicitly.
     */
    private static void onMenuItemSelected(AdapterView<?> parent, int position, final MenuActionHandler menuActionHandler, FragmentActivity activity) {
        final CategoryItem item = (CategoryItem) parent.getItemAtPosition(position);

        // A null item is ignored, and listeners are not notified.
        if (item != null) {
            // Listeners hear every row id, including any id that has no case below.
            notifyListeners(item.getId());
            switch (item.getId()) {
                case MENU_LIBRARY:
                    menuActionHandler.openLibrary();
                    break;
                case MENU_DISCOVER:
                    menuActionHandler.openDiscover(null);
                    break;
                case MENU_FREE_TRIAL:
                    menuActionHandler.openFreeTrial(0);
                    break;
                case MENU_PROMOTION:
                    // Unregistered users must log in first. The promotion screen opens with an
                    // empty code from both onLoad and onDismiss, so closing the login without
                    // signing in still opens it. onClear and onRefresh do nothing.
                    if (!UserManager.getInstance().getSession().isRegistered()) {
                        menuActionHandler.requestLogin(new ActionCallback() {
                            @Override
                            public void onClear() {
                            }

                            @Override
                            public void onLoad() {
                                menuActionHandler.openPromotionCode("");
                            }

                            @Override
                            public void onDismiss() {
                                menuActionHandler.openPromotionCode("");
                            }

                            @Override
                            public void onRefresh() {
                            }
                        });
                    } else {
                        menuActionHandler.openPromotionCode("");
                    }
                    break;
                case MENU_INFORMATION:
                    menuActionHandler.openInformation();
                    break;
                case MENU_SETTINGS:
                    menuActionHandler.openSettings();
                    break;
                case MENU_DEBUG:
                    menuActionHandler.openDebug();
                    break;
                case MENU_DOWNLOAD_QUEUE:
                    // The fragment opens as a dialog on tablets. Its header color and fragment manager
                    // come from the static activity set in setupMenu.
                    DownloadQueueFragment dialog = new DownloadQueueFragment(HomeActivity.isTablet(), true);
                    // Reads the static field set at the end of setupMenu. It is the same activity
                    // the click handler received, because setupMenu passes one activity to both.
                    dialog.setHeaderColor(MainMenu.activity.getResources().getColor(R.color.bg_melnevex_me));
                    dialog.show(MainMenu.activity.getSupportFragmentManager(), "dialog");
                    break;
                case MENU_USER_GUIDE:
                    menuActionHandler.openUserGuide();
                    break;
                case MENU_FAQ:
                    menuActionHandler.openFaq();
                    break;
                case MENU_SUPPORT:
                    menuActionHandler.openSupport();
                    break;
                case MENU_GAMES:
                    // A failure to start, such as no app handling the link, is printed and the
                    // menu carries on.
                    final Intent navIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games.bookhub.example"));
                    try {
                        activity.startActivity(navIntent);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MENU_COMICS:
                    // Starts the installed app, or opens its store listing when it is missing.
                    openApp(activity, COMICS_APP_PACKAGE);
                    break;
                case MENU_MAIN_APP:
                    openApp(activity, MAIN_APP_PACKAGE);
                    break;
                case MENU_BLOG:
                    final Intent navIntent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.bookhub.example"));
                    try {
                        activity.startActivity(navIntent2);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MENU_STORE:
                    // Leaves a Crashlytics breadcrumb before the store opens, so crash reports
                    // show the menu as the entry path.
                    Crashlytics.log("ToStore From Menu");
                    menuActionHandler.openStore();
                    break;
                case MENU_SELECT_COUNTRY:
                    menuActionHandler.selectCountry();
                    break;
                case MENU_LANGUAGE:
                    // Shown on the activity passed to setupMenu, with its own fragment tag.
                    new LanguageSettingDialog().show(activity.getSupportFragmentManager(), "language_dialog");
                    break;
            }
        }
    }

    /**
     * Delegates straight to populateMenu, which fills and returns the same list it was given.
     */
    private static ListView buildMenu(final Activity activity, final Context context, final ListView menuListView) {
        return populateMenu(activity, context, menuListView);
    }

    private static ListView populateMenu(final Activity activity, final Context context, final ListView menuListView) {

        menuListView.setVerticalScrollBarEnabled(false);
        // Single choice mode lets the list keep one row checked.
        menuListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        menuListView.setDivider(activity.getResources().getDrawable(R.drawable.me_divider_grad));
        menuListView.setFooterDividersEnabled(false);

        // One list per section. Each list becomes its own row adapter further down.
        final List<CategoryItem> myLibraryList = new ArrayList<>();
        final List<CategoryItem> storeList = new ArrayList<>();
        final List<CategoryItem> promotionList = new ArrayList<>();
        final List<CategoryItem> appNetworkList = new ArrayList<>();
        final List<CategoryItem> helpList = new ArrayList<>();

        // library
        myLibraryList.add(new CategoryItem(MENU_LIBRARY, R.drawable.me_menu_library, context.getResources().getString(R.string.Update_Library))
                .withContentDescription(activity.getString(R.string.at_leftmenu_mylibrary)));
        // store
        storeList.add(new CategoryItem(MENU_DISCOVER, R.drawable.me_ic_discover, context.getResources().getString(R.string.Discover))
                .withContentDescription(activity.getString(R.string.at_leftmenu_discover)));

        // Discover is always present. The store row depends on showStore, and the country row is
        // always added last.
        if (showStore) {
            storeList.add(new CategoryItem(MENU_STORE, R.drawable.ic_store, context.getResources().getString(R.string.Store))
                    .withContentDescription(activity.getString(R.string.at_leftmenu_buybuffetpackage)));
        }

        // Replaced on each build. The stored country code comes from the settings preferences, and
        // when none is stored the item keeps whatever its constructor set.
        selectCountryItem = new CategoryItem(MENU_SELECT_COUNTRY, R.drawable.thai_active, context.getResources().getString(R.string.Select_Country));
        selectCountryItem.withContentDescription(activity.getString(R.string.at_leftmenu_changestore));

        final String countryCode = AppPreferences.getSettingsPreferences(context).getString("key_country_code", null);
        if (countryCode != null) {
            selectCountryItem.setCountryCode(countryCode);
        }
        storeList.add(selectCountryItem);

        // promotion
        if (showFreeTrial && !AppConfig.getInstance().isAppIdChanged()) {
            promotionList.add(new CategoryItem(MENU_FREE_TRIAL, R.drawable.ic_me, context.getResources().getString(R.string.Get_Free_Trial))
                    .withContentDescription(activity.getString(R.string.at_leftmenu_getfreetrial)));
        }
        promotionList.add(new CategoryItem(MENU_PROMOTION, R.drawable.me_ic_menu_subscriber, context.getResources().getString(R.string.Promotional))
                .withContentDescription(activity.getString(R.string.at_leftmenu_promotioncode)));

        // application network
        appNetworkList.add(new CategoryItem(MENU_MAIN_APP, R.drawable.v3_ic_launcher, context.getResources().getString(R.string.Melnevex))
                .withContentDescription(activity.getString(R.string.at_leftmenu_melnevex)));
        appNetworkList.add(new CategoryItem(MENU_COMICS, R.drawable.me_ic_comic, context.getResources().getString(R.string.MelnevexComics))
                .withContentDescription(activity.getString(R.string.at_leftmenu_obcomic)));
        appNetworkList.add(new CategoryItem(MENU_BLOG, R.drawable.me_ic_blog, context.getResources().getString(R.string.MelnevexBlog))
                .withContentDescription(activity.getString(R.string.at_leftmenu_obblog)));

        // help
        helpList.add(new CategoryItem(MENU_USER_GUIDE, R.drawable.me_ic_menu_userguide, context.getResources().getString(R.string.User_Guide))
                .withContentDescription(activity.getString(R.string.at_leftmenu_userguide)));
        helpList.add(new CategoryItem(MENU_FAQ, R.drawable.me_ic_menu_faq, context.getResources().getString(R.string.FAQ))
                .withContentDescription(activity.getString(R.string.at_leftmenu_faq)));
        helpList.add(new CategoryItem(MENU_SUPPORT, R.drawable.me_ic_menu_support, context.getResources().getString(R.string.Support))
                .withContentDescription(activity.getString(R.string.at_leftmenu_support)));
        helpList.add(new CategoryItem(MENU_SETTINGS, R.drawable.me_ic_setting, context.getResources().getString(R.string.Settings))
                .withContentDescription(activity.getString(R.string.at_leftmenu_settings)));
        // its icon follows the chosen language (createMenuAdapter matches the row by this title)
        helpList.add(new CategoryItem(MENU_LANGUAGE, R.drawable.ic_eng_flag_circle, context.getResources().getString(R.string.Language)));

        // Debug permission appends two rows to the end of help: the download queue, and a debug
        // row whose title is a literal string.
        if (UserManager.getInstance().getSession().getUser().getPermissions().isDebugEnabled()) {
            helpList.add(new CategoryItem(MENU_DOWNLOAD_QUEUE, R.drawable.me_ic_setting, context.getResources().getString(R.string.Download_queue)));
            helpList.add(new CategoryItem(MENU_DEBUG, R.drawable.ic_menu_bug, "Debug"));
        }

        final ArrayAdapter<CategoryItem> myLibraryAdapter = createMenuAdapter(activity, myLibraryList);

        final ArrayAdapter<CategoryItem> storeAdapter = createMenuAdapter(activity, storeList);

        final ArrayAdapter<CategoryItem> promotionAdapter = createMenuAdapter(activity, promotionList);

        final ArrayAdapter<CategoryItem> appNetworkAdapter = createMenuAdapter(activity, appNetworkList);

        final ArrayAdapter<CategoryItem> helpAdapter = createMenuAdapter(activity, helpList);

        // Header adapter for section titles. Each call inflates a new view and ignores
        // convertView, so every redraw of the first header rebinds the profile block and reassigns
        // the static header views.
        menuAdapter = new SectionedAdapter(activity, new ArrayAdapter<String>(activity, R.layout.me_list_section_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                convertView = View.inflate(getContext(), R.layout.me_list_section_item, null);

                final View layoutProfile = convertView.findViewById(R.id.layout_profile);

                // the first section header also shows the profile block
                if (position == 0) {
                    layoutProfile.setVisibility(View.VISIBLE);
                    bindProfileHeader(layoutProfile);
                }

                String title = getItem(position);
                TextView txtSection = (TextView) convertView.findViewById(R.id.txt_section);
                // The margins are raw pixels, not dp. getDimension already returns pixels, which
                // is why the text size uses COMPLEX_UNIT_PX.
                android.widget.LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(15, 10, 0, 10);
                txtSection.setLayoutParams(params);
                txtSection.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimension(R.dimen.txt_head_category_size));
                txtSection.setTextColor(activity.getResources().getColor(R.color.txt_gray_color_discover));
                txtSection.setTypeface(null, Typeface.BOLD);
                txtSection.setGravity(Gravity.LEFT);
                txtSection.setText(title);

                return convertView;
            }
        });

        // Section order is library, store, promotion (unless the app id changed), other apps,
        // help. With every optional row present, that is 1, 3, 2, 3 and 7 rows.
        menuAdapter.addSection(context.getResources().getString(R.string.MY_LIBRARY), myLibraryAdapter);
        menuAdapter.addSection(context.getResources().getString(R.string.STORE), storeAdapter);
        if (!AppConfig.getInstance().isAppIdChanged())
            menuAdapter.addSection(context.getResources().getString(R.string.Promotion), promotionAdapter);
        menuAdapter.addSection(context.getResources().getString(R.string.OtherApp), appNetworkAdapter);
        menuAdapter.addSection(context.getResources().getString(R.string.HELP), helpAdapter);

        menuListView.setAdapter(menuAdapter);


        return menuListView;
    }

    /**
     * Row adapter backed directly by items. getCount and getItem read that list instead of the
     * ArrayAdapter's internal storage, so the ArrayAdapter add or remove calls do not change what
     * is shown. A change to items needs a notify to appear.
     */
    public static ArrayAdapter<CategoryItem> createMenuAdapter(final Context context, final List<CategoryItem> items) {
        // The resource id is 0 because getView builds each row as a CategoryRowView itself.
        return new ArrayAdapter<CategoryItem>(context, 0) {

            @Override
            public CategoryItem getItem(int position) {
                return getCategoryItem(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled view is cast to CategoryRowView, so this adapter must only get its
                // own rows back as convertView.
                if (convertView == null) {
                    convertView = new CategoryRowView(getContext());
                }
                ((CategoryRowView) convertView).bindCategory(getCategoryItem(position));
                TextView txtTitle = (TextView) convertView.findViewById(R.id.txt_category);
                txtTitle.setTextColor(getContext().getResources().getColor(android.R.color.darker_gray));
                // The language row is found by its visible title matching the Language string, not
                // by its id. Any other row with that title would also get the language icon.
                if (txtTitle.getText().toString().equals(getContext().getResources().getString(R.string.Language))) {
                    ((CategoryRowView) convertView).updateLanguageIcon();
                }

                convertView.setBackgroundColor(Color.DKGRAY);
                return convertView;
            }

            @Override
            public int getCount() {
                return items.size();
            }

            public CategoryItem getCategoryItem(int position) {
                return items.get(position);
            }
        };
    }

    /**
     * Binds the profile block of the first section header: avatar, name, sign-in prompt, badge
     * counts, and taps for profile, notifications and messages. Session state is read once here
     * into loggedIn.
     */
    private static void bindProfileHeader(View convertView) {

        final boolean loggedIn = UserManager.getInstance().getSession().isRegistered();

        profileImage = (ImageView) convertView.findViewById(R.id.img_account);

        profileImage.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses loggedIn as it was when the header was bound, not the session at tap time.
                // A logged-out state shows the sign-in flow instead of the profile.
                if (loggedIn) {
                    final FragmentActivity context = activity;
                    final UserProfileDialogFragment profileFragment = UserProfileDialogFragment.newInstance();
                    profileFragment.setContext(context);
                    profileFragment.show(context.getSupportFragmentManager(), "USER_PROFILE_DIALOG_FRAGMENT_TAG");
                    DrawerManager.getInstance().closeDrawers();
                } else {
                    DrawerManager.getInstance().getDrawerListener().showSignIn();
                    DrawerManager.getInstance().closeDrawers();
                }

            }
        });

        profileImage.setContentDescription(activity.getString(R.string.at_leftmenu_profileimage));

        TextView txtAccount = (TextView) convertView.findViewById(R.id.txt_account);

        TextView txtSigninHere = (TextView) convertView.findViewById(R.id.txt_signin_here);

        // The sign-in prompt and the view-profile link mirror each other: exactly one of them is
        // visible for a given loggedIn value.
        if (!loggedIn) {
            txtSigninHere.setVisibility(View.VISIBLE);
        } else {
            txtSigninHere.setVisibility(View.GONE);
        }

        txtSigninHere.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawerManager.getInstance().getDrawerListener().showSignIn();
                DrawerManager.getInstance().closeDrawers();
            }
        });

        notificationCountView = (TextView) convertView.findViewById(R.id.txt_count_notification);

        // A count of null or "0" leaves the badge as inflated. Any other string, for example "5",
        // is shown as it is.
        if (notificationCount != null && !notificationCount.equals("0")) {
            notificationCountView.setVisibility(View.VISIBLE);
            notificationCountView.setText(notificationCount);
        }

        messageCountView = (TextView) convertView.findViewById(R.id.txt_count_msg);
        if (messageCount != null && !messageCount.equals("0")) {
            messageCountView.setVisibility(View.VISIBLE);
            messageCountView.setText(messageCount);
        }

        TextView txtSmallAccount = (TextView) convertView.findViewById(R.id.small_txt_account);
        TextView txtViewProfile = (TextView) convertView.findViewById(R.id.txt_view_profile);

        if (loggedIn) {
            txtViewProfile.setVisibility(View.VISIBLE);
        } else {
            txtViewProfile.setVisibility(View.GONE);
        }
        txtViewProfile.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                final FragmentActivity context = activity;
                final UserProfileDialogFragment profileFragment = UserProfileDialogFragment.newInstance();
                profileFragment.setContext(context);
                profileFragment.show(context.getSupportFragmentManager(), "USER_PROFILE_DIALOG_FRAGMENT_TAG");
                DrawerManager.getInstance().closeDrawers();
            }
        });

        LinearLayout layoutNotification = (LinearLayout) convertView.findViewById(R.id.layout_notification);
        layoutNotification.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawerManager.getInstance().closeDrawers();

                // Unlike the avatar tap, this checks the session at tap time. After a login load
                // or dismiss, the dialog opens only when userAccount is set. A registered user
                // gets the dialog with userAccount as it is.
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().requestLogin(new ActionCallback() {

                        @Override
                        public void onClear() {

                        }

                        @Override
                        public void onLoad() {
                            if (userAccount != null) {
                                NotificationDialog.newInstance(userAccount, profileSettings).show(activity.getSupportFragmentManager(), NOTIFICATION_DIALOG_TAG);
                            }
                        }

                        @Override
                        public void onDismiss() {
                            if (userAccount != null) {
                                NotificationDialog.newInstance(userAccount, profileSettings).show(activity.getSupportFragmentManager(), NOTIFICATION_DIALOG_TAG);
                            }
                        }

                        @Override
                        public void onRefresh() {

                        }
                    });
                } else {
                    NotificationDialog.newInstance(userAccount, profileSettings).show(activity.getSupportFragmentManager(), NOTIFICATION_DIALOG_TAG);
                }
            }
        });

        layoutNotification.setContentDescription(activity.getString(R.string.at_leftmenu_notification));

        LinearLayout layoutMsg = (LinearLayout) convertView.findViewById(R.id.layout_msg);
        layoutMsg.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                DrawerManager.getInstance().closeDrawers();
                // The message dialog opens without any login check.
                MessageDialog.newInstance(false, profileSettings).show(activity.getSupportFragmentManager(), MESSAGE_DIALOG_TAG);
            }
        });

        layoutMsg.setContentDescription(activity.getString(R.string.at_leftmenu_message));
        final ProfileDetailInfo profileInfo = UserManager.getInstance().getSession().getUser().getProfileDetail();

        // Uses the cached profile when both names are present and neither is "n/a". A missing name
        // or an "n/a" name fetches the profile again through loadProfile.
        if (profileInfo != null && profileInfo.getFirstName() != null && profileInfo.getLastName() != null) {
            String firstName = profileInfo.getFirstName();
            String lastName = profileInfo.getLastName();
            if (firstName != null && lastName != null) {
                // a placeholder name means the cached profile is incomplete
                if (firstName.equals("n/a") || lastName.equals("n/a")) {
                    loadProfile(txtAccount, txtSmallAccount);
                } else {
                    bindProfile(profileInfo, txtAccount, txtSmallAccount);
                }
            }
        } else {
            loadProfile(txtAccount, txtSmallAccount);
        }

        // The account block and the icon row get the same dark gray as the menu rows from
        // createMenuAdapter.
        LinearLayout viewAccount = (LinearLayout) convertView.findViewById(R.id.view_account);
        viewAccount.setBackgroundColor(Color.DKGRAY);

        LinearLayout layoutGroupIcon = (LinearLayout) convertView.findViewById(R.id.layout_group_icon);
        layoutGroupIcon.setBackgroundColor(Color.DKGRAY);
    }

    /**
     * Asks the drawer listener to fetch the profile. When the response arrives, its data is bound
     * to the same two text views and the static avatar view.
     */
    private static void loadProfile(final TextView txtAccount, final TextView txtSmallAccount) {
        DrawerManager.getInstance().getDrawerListener().requestProfile(new HomeActivity.ProfileCallback() {

            @Override
            public void onProfileLoaded(final ProfileDetailResponse rs) {
                bindProfile(rs.getData(), txtAccount, txtSmallAccount);
            }
        });
    }

    private static void bindProfile(final ProfileDetailInfo profileRS, final TextView txtAccount, final TextView txtSmallAccount) {
        // A null profile leaves the header unchanged. With a full name, the small account line is
        // hidden but still given the user name. Without one, the user name becomes the main line.
        if (profileRS != null) {
            if (profileRS.getFullName() != null && !profileRS.getFullName().isEmpty()) {
                final String name = profileRS.getFullName();
                try {
                    // The name goes through formatDisplayName, so a full name of guest in any
                    // letter case shows the localized Guest string.
                    txtAccount.setText(formatDisplayName(new String(name.getBytes(), "UTF-8")));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                txtSmallAccount.setVisibility(View.GONE);
                txtSmallAccount.setText(UserManager.getInstance().getSession().getUser().getUserName());
            } else {
                txtAccount.setText(formatDisplayName(UserManager.getInstance().getSession().getUser().getUserName()));
            }

            // A null or empty URL gives the bundled default picture. Otherwise Universal Image
            // Loader fills the static profileImage, which is the avatar of the latest header.
            if (profileRS.getProfileImageUrl() == null || profileRS.getProfileImageUrl().isEmpty()) {
                profileImage.setImageResource(R.drawable.me_pic_profile);
            } else {
                ImageLoader.getInstance().displayImage(profileRS.getProfileImageUrl(), profileImage,
                        AppConfig.getInstance().getImageOptions().build(true, true));
            }
        }
    }

    /**
     * Trims and lower-cases only for the comparison: " GUEST " gives the localized Guest string,
     * while "Reader " comes back unchanged, trailing space included. displayName must not be null.
     */
    private static String formatDisplayName(String displayName) {
        return (displayName.toLowerCase().trim().equals("guest")) ? activity.getString(R.string.Guest) : displayName;
    }

    /**
     * Assigns the static activity that other members read. The activity's layout must contain
     * btnSearch. The tap sets HomeActivity.isSearchMode before asking the drawer listener to open
     * search.
     */
    private static void bindSearchButton(final DrawerLayout mDrawerLayout, final FragmentActivity mainActivity) {
        activity = mainActivity;
        searchButton = (ImageButton) mainActivity.findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                HomeActivity.isSearchMode = true;
                DrawerManager.getInstance().getDrawerListener().openSearch();
            }
        });
    }

    /**
     * Starts the launcher activity of packageName when one exists. Otherwise it opens the app's
     * store details page through the market URI scheme. FLAG_ACTIVITY_NEW_TASK lets context be a
     * non-activity context.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        if (intent != null) {
            // We found the activity now start the activity
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // Not installed: open its store page
            intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("market://details?id=" + packageName));
            context.startActivity(intent);
        }
    }

    /**
     * Uses the same launch-intent test as openApp, so true means openApp would start the app
     * rather than its store page.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

}
