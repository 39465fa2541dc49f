/*
 * Builds and serves the per-item action popup for a magazine, book or audio entry in the catalog.
 * The constructor and updateLinkUrl keep the shared MagazineInfo's link set to an app-scheme URL;
 * buildMenu turns the content type and library state into a list of numbered ActionItems, with the
 * sharing targets in a sub-panel under the Share item. Subclasses supply the click listener
 * through getActionListener and can call the protected share helpers. Those helpers send the item
 * out through Android intents or a ShareHelper, using extractCode to recover the code from the
 * stored link.
 */
package melnevex.lib.ookbeeme.custom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.melnevex.buffet.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.meta.MetaMagazineInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.audio.player.ShareHelper;
import melnevex.lib.v3.ui.custom.action.ActionItem;
import melnevex.lib.v3.ui.custom.action.ActionDialog;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppSettings;

/**
 * Subclasses must implement getActionListener, which buildMenu attaches to every popup it creates.
 */
public abstract class ContentActions {

    /**
     * View the popup is anchored to; if it is an ImageView, its icon also shows whether the popup
     * is open.
     */
    private View actionView;
    /**
     * Compared against ContentType int values in buildMenu, and against the raw values 1 and 3 in
     * the share-text and share-URL builders.
     */
    protected int contentType;
    protected Context context;
    /**
     * Optional; while it is null, the add-to-library and subscribe items get only their ids, with
     * no title, colour or icon.
     */
    protected MagazineItemListener library;
    /**
     * Shared with the caller, so the link rewrites in the constructor and updateLinkUrl change the
     * caller's object too.
     */
    protected MagazineInfo magazine;

    public void setLibrary(MagazineItemListener library) {
        this.library = library;
    }

    private Drawable getDrawable2(int resId) {
        return context.getResources().getDrawable(resId);
    }

    /**
     * A magazine with a null or empty link is given a default link: the value of AppConfig's
     * getAppSecret() followed by "://mi/" and the magazine code. This lets extractCode and the
     * Facebook share work on it later.
     */
    public ContentActions(Context context, View actionView, int type, MagazineInfo magazine) {
        this.context = context;
        this.magazine = magazine;
        if (this.magazine != null) {
            if (this.magazine.getLink() == null || this.magazine.getLink().isEmpty()) {
                this.magazine.setLinkUrl(AppConfig.getInstance().getAppSecret() + "://mi/" + this.magazine.getCode());
            }
        }
        this.actionView = actionView;
        contentType = type;
    }
    /**
     * If both arguments are non-null, the magazine link wins because it is set last. With both
     * null, or with no magazine, the link is left as it is.
     */
    public void updateLinkUrl(MetaBookInfo metaBookInfo, MetaMagazineInfo metaMagazineInfo) {
        if (magazine != null) {
            if (metaBookInfo != null) {
                magazine.setLinkUrl(AppConfig.getInstance().getAppSecret() + "://b/" + metaBookInfo.getCode());
            }
            if (metaMagazineInfo != null) {
                magazine.setLinkUrl(AppConfig.getInstance().getAppSecret() + "://mi/" + metaMagazineInfo.getLatestIssueCode());
            }
        }
    }

    public void showMenu() {
        buildMenu();
    }

    private int getTextColor() {
        return context.getResources().getColor(R.color.text_bluewhite_selector);
    }

    /**
     * Builds a fresh popup on each call, so the labels reflect the current library, subscription
     * and sample-playing state. Items are added in this order: read or listen, sample (books
     * only), add to library, subscribe (magazines only), preview, then Share.
     */
    private void buildMenu() {
        List<ActionItem> actionMenuItems = new ArrayList<ActionItem>();
        ActionDialog popupMenu = new ActionDialog(context, 1, R.layout.v3_popup_horizontal);
        popupMenu.setAnimated(false);
        popupMenu.setOnItemClickListener(getActionListener());
        popupMenu.setItems(actionMenuItems);

        try {
            // Switches the anchor icon to its active state while the popup is open; the dismiss
            // listener below switches it back.
            if (actionView instanceof ImageView) {
                ((ImageView) actionView).setImageResource(R.drawable.ic_action_active);
            }
        } catch (Exception e) {
        }
        popupMenu.setOnDismissListener(new ActionDialog.OnDismissListener() {
            @Override
            public void onDismiss() {
                try {
                    if (actionView instanceof ImageView) {
                        ((ImageView) actionView).setImageResource(R.drawable.ic_action);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Audio gets "Listen now" with id 14 and every other type gets "Read now" with id 13. Both
        // use the same icon and style 1.
        if (contentType == ContentType.AUDIO.getIntValue()) {
            String name = context.getString(R.string.Listen_now);
            ActionItem item_readnow = new ActionItem(14, name, getDrawable2(R.drawable.me_action_readnow_selector));
            item_readnow.setStyle(1);
            item_readnow.setTextColor(getTextColor());
            actionMenuItems.add(item_readnow);
        } else {
            ActionItem item_readnow = new ActionItem(13, context.getString(R.string.Read_Now), getDrawable2(R.drawable.me_action_readnow_selector));
            item_readnow.setStyle(1);
            item_readnow.setTextColor(getTextColor());
            actionMenuItems.add(item_readnow);
        }

        // Created before the type checks but added only after the book sample item, so for books
        // the sample comes before add-to-library.
        ActionItem item_addToLib = new ActionItem(11);
        if (library != null) {
            // A green "added" label with a different icon shows that the item is already in the
            // library; otherwise a blue "add to library" label is used.
            if (library.isInLibrary(magazine, contentType)) {
                item_addToLib.setTitle(context.getResources().getString(R.string.added));//Added
                item_addToLib.setTextColor(context.getResources().getColor(R.color.text_greenwhite_selector));
                item_addToLib.setIcon(getDrawable2(R.drawable.me_action_addtolib_already_selector));
            } else {
                item_addToLib.setTitle(context.getResources().getString(R.string.addto_lib));//Add to lib
                item_addToLib.setTextColor(context.getResources().getColor(R.color.text_bluewhite_selector));
                item_addToLib.setIcon(getDrawable2(R.drawable.me_action_addtolib_selector));
            }
        }

        // Books get a sample item (id 21) if hasPdfSample() is true, or failing that if a PDF
        // sample object exists with at least one page.
        if (contentType == ContentType.BOOK.getIntValue()) {

            if (magazine.hasPdfSample()) {
                ActionItem item_sample = new ActionItem(21);
                item_sample.setTitle(context.getResources().getString(R.string.try_sample));
                item_sample.setIcon(getDrawable2(R.drawable.me_action_preview_selector));
                item_sample.setTextColor(getTextColor());
                actionMenuItems.add(item_sample);
            } else if (magazine.getPdfSample() != null && magazine.getPdfSample().getPageCount() > 0) {
                ActionItem item_sample = new ActionItem(21);
                item_sample.setTitle(context.getResources().getString(R.string.try_sample));
                item_sample.setIcon(getDrawable2(R.drawable.me_action_preview_selector));
                item_sample.setTextColor(getTextColor());
                actionMenuItems.add(item_sample);
            }
        }

        //add to library
        actionMenuItems.add(item_addToLib);

        // Magazines get a subscribe item (id 18), shown orange with the "already" icon when
        // isSubscribed is true.
        if (contentType == ContentType.MAGAZINE.getIntValue()) {
            ActionItem item_fav = new ActionItem(18);
            if (library != null) {
                if (library.isSubscribed(magazine)) {
                    item_fav.setTitle(context.getResources().getString(R.string.Subscribed));
                    item_fav.setTextColor(context.getResources().getColor(R.color.text_orangewhite_selector));
                    item_fav.setIcon(getDrawable2(R.drawable.me_action_fav_already_selector));
                } else {
                    item_fav.setTitle(context.getResources().getString(R.string.Subscribe));//fav
                    item_fav.setTextColor(context.getResources().getColor(R.color.text_bluewhite_selector));
                    item_fav.setIcon(getDrawable2(R.drawable.me_action_fav_selector));
                }
            }
            actionMenuItems.add(item_fav);

        }
        // Audio always gets a preview item (id 19), whose label switches to "Stop sample" while
        // isActivePlaySample() is true. Books and Disney books get no preview. All other types get
        // the plain "Preview" label.
        String preview = context.getString(R.string.Preview);
        if (contentType == ContentType.AUDIO.getIntValue()) {
            preview = context.getString(R.string.Play_sample);
            if (magazine.isActivePlaySample()) {
                preview = context.getString(R.string.Stop_sample);
            }
            ActionItem item_preview = new ActionItem(19, preview, getDrawable2(R.drawable.me_action_preview_selector));
            item_preview.setTextColor(getTextColor());
            actionMenuItems.add(item_preview);
        } else if (contentType != ContentType.BOOK.getIntValue() && contentType != ContentType.DISNEYBOOK.getIntValue()) {
            ActionItem item_preview = new ActionItem(19, preview, getDrawable2(R.drawable.me_action_preview_selector));
            item_preview.setTextColor(getTextColor());
            actionMenuItems.add(item_preview);
        }
        // Share (id 1) appears for every type and opens the sub-panel built below instead of
        // acting directly.
        ActionItem item_share = new ActionItem(1, context.getString(R.string.Share), getDrawable2(R.drawable.me_action_share_selector));
        item_share.setTextColor(getTextColor());
        actionMenuItems.add(item_share);


        // Share sub panel
        ActionItem item_back = new ActionItem(-1, context.getResources().getString(R.string.Share),
                getDrawable2(R.drawable.arrow_preview_previous));

        item_back.setTextColor(context.getResources().getColor(R.color.my_profile_border));
        item_back.setBackgroundColor(context.getResources().getColor(R.color.bg_melnevex_me));

        ActionItem item_via_fb = new ActionItem(7, context.getString(R.string.Share_via_Facebook), getDrawable2(R.drawable.me_ic_action_fb));
        item_via_fb.setTextColor(getTextColor());
        ActionItem item_via_twitter = new ActionItem(8, context.getString(R.string.Share_via_Twitter), getDrawable2(R.drawable.me_ic_action_twitter));
        item_via_twitter.setTextColor(getTextColor());
        ActionItem item_via_email = new ActionItem(9, context.getString(R.string.Share_via_Email), getDrawable2(R.drawable.me_ic_action_email));
        item_via_email.setTextColor(getTextColor());
        ActionItem item_via_msg = new ActionItem(10, context.getString(R.string.Share_via_Message), getDrawable2(R.drawable.me_ic_action_msg));
        item_via_msg.setTextColor(getTextColor());
        ActionItem item_via_line = new ActionItem(15, context.getString(R.string.Share_via_Line), getDrawable2(R.drawable.v3_ic_line_action));
        item_via_line.setTextColor(getTextColor());

        List<ActionItem> listMenu = new ArrayList<>();
        listMenu.add(item_back);
        listMenu.add(item_via_fb);
        listMenu.add(item_via_twitter);
        listMenu.add(item_via_email);
        listMenu.add(item_via_msg);
        listMenu.add(item_via_line);

        item_share.setSubItems(listMenu);
        popupMenu.show(actionView);

    }

    /**
     * Type 1 gets the book store path and type 3 the audio path; any other type falls through to
     * the magazine issue path. For example, type 3 with code "A1" yields the audio URL ending in
     * "/audio/A1".
     */
    private String buildShareUrl(String code) {
        String _url = "http://store.example/magazine/issue/" + code;
        if (contentType == 1) {
            _url = "https://store.example/book/" + code;
        }
        if (contentType == 3) {
            _url = "https://store.example/audio/" + code;
        }

        return _url;
    }

    /**
     * Sends a plain-text ACTION_SEND holding only the store URL. If no activity can handle it, an
     * alert asks the user to install an email app.
     */
    protected void shareViaEmail(String id) {
        Intent shareEmail = new Intent(Intent.ACTION_SEND);
        shareEmail.putExtra(Intent.EXTRA_TITLE, "Store Reader");
        shareEmail.putExtra(Intent.EXTRA_TEXT, buildShareUrl(id));
        shareEmail.setType("text/plain");

        try {
            context.startActivity(shareEmail);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(Html.fromHtml("<font color='#000000'>You don't have email application!</font>"))
            .setMessage("Please install some application email..")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

    }

    /**
     * The opening line of the message depends on the type: book (1), audio (3) or anything else.
     * The app name and a newline follow, and then the store URL is appended.
     */
    protected void shareViaTwitter(String id) {

        String mesage = context.getResources().getString(R.string.share_detail_part1) + " " + magazine.getTitle() + " "
                + context.getResources().getString(R.string.share_detail_part2) + context.getResources().getString(R.string.app_name) + "\n";
        if (contentType == 1) {
            mesage = context.getResources().getString(R.string.share_detail_part1_1) + " " + magazine.getTitle() + " "
                    + context.getResources().getString(R.string.share_detail_part2) + context.getResources().getString(R.string.app_name) + "\n";
        }
        if (contentType == 3) {
            mesage = context.getResources().getString(R.string.share_detail_part1_audio_book) + " " + magazine.getTitle() + " "
                    + context.getResources().getString(R.string.share_detail_part2) + context.getResources().getString(R.string.app_name) + "\n";
        }

        Intent twitterIntent = new Intent(Intent.ACTION_SEND);
        twitterIntent.putExtra(Intent.EXTRA_TITLE, buildShareUrl(id));
        twitterIntent.putExtra(Intent.EXTRA_TEXT, mesage + buildShareUrl(id));
        twitterIntent.setType("text/plain");
        // Pinning the package makes startActivity throw ActivityNotFoundException when the Twitter
        // app is absent, which sends control to the web fallback.
        twitterIntent.setPackage("com.twitter.android");

        try {
            context.startActivity(twitterIntent);
        } catch (android.content.ActivityNotFoundException ex) {

            try {
                // The fallback opens the web tweet-intent page in a browser. The message and URL
                // are UTF-8 encoded into the text parameter, and the magazine code goes in the t
                // parameter.
                twitterIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?text=" +
                                URLEncoder.encode(mesage, "UTF-8") +
                                URLEncoder.encode(buildShareUrl(id), "UTF-8") +
                                "&t=" + URLEncoder.encode(magazine.getCode(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                twitterIntent = null;
            }
            context.startActivity(twitterIntent);
        }

    }

    /**
     * The link comes from extractCode(magazine.getLink()) passed to ShareHelper.getShareUrl. The
     * post name is "title - subtitle", the image is the cover URL, and the description is left
     * null.
     */
    protected void shareViaFacebook() {

        ShareHelper shareHelper = new ShareHelper(context, contentType);
        TextFacebookShareListener facebookCallback = new TextFacebookShareListener();
        String description = null;
        String link = shareHelper.getShareUrl(extractCode(magazine.getLink()));
        String picture = magazine.getImageUrl();
        String name = magazine.getTitle() + " - " + magazine.getSubTitle();
        shareHelper.shareToFacebook(name, description, picture, Uri.parse(link), facebookCallback);

    }

    /**
     * Callback for the Facebook share; all three methods have empty bodies, so success, cancel and
     * error lead to no action here.
     */
    private class TextFacebookShareListener implements FacebookCallback<Sharer.Result> {

        @Override
        public void onSuccess(Sharer.Result result) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onError(FacebookException e) {
        }
    }

    /**
     * Returns the part of an app-scheme link that follows HomeActivity.SCHEME_PREFIX and one of
     * the path prefixes "mi/", "b/" or "au/". With a prefix P, the link P + "b/XYZ" yields "XYZ".
     * A null link yields an empty string. A link with an unknown path or a different scheme also
     * yields an empty string, but only after an error dialog is shown.
     */
    protected String extractCode(String link) {

        String code = "";

        if (link != null) {

            String mPrefix = HomeActivity.SCHEME_PREFIX;
            String mShortUrlPrefix = "mi/";
            String mReaderPrefix = "b/";
            String mGetPrefix = "au/";

            // Assumes the link is at least as long as the prefix, since substring throws if it is
            // shorter.
            if (link.substring(0, mPrefix.length()).equals(mPrefix)) {

                if (link.contains(mShortUrlPrefix)) {
                    // The prefixes are tested with contains, but the cut is always made at the
                    // prefix length plus the matched path length. This means the path is expected
                    // directly after the scheme prefix, checked in the order mi/, b/, au/.
                    code = link.substring(mPrefix.length() + mShortUrlPrefix.length(), link.length());

                } else if (link.contains(mReaderPrefix)) {
                    code = link.substring(mPrefix.length() + mReaderPrefix.length(), link.length());
                } else if (link.contains(mGetPrefix)) {
                    code = link.substring(mPrefix.length() + mGetPrefix.length(), link.length());
                } else {
                    // The link has the right scheme but none of the three paths, so an error
                    // dialog is shown and the empty code is returned.
                    MainMenu.showConfirmDialog(context, false, // cancelable
                            context.getResources().getString(R.string.Error), // title,
                            context.getResources().getString(R.string.Invalid_scheme_url), // message,
                            context.getResources().getString(R.string.OK), // OK
                            null, // Cancel
                            null, // okListener
                            null); // cancelListener
                }
            } else {

                // The link does not start with the scheme prefix; the dialog message adds the
                // expected prefix in parentheses. This branch casts the context to Activity.
                MainMenu.showConfirmDialog((Activity) context,
                        false, // cancelable
                        context.getResources().getString(R.string.Error), // title,
                        context.getResources().getString(R.string.Invalid_scheme_url) + " (" + mPrefix + ") ", // message,
                        context.getResources().getString(R.string.OK), // OK
                        null, // Cancel
                        null, // okListener
                        null); // cancelListener
            }

        }
        return code;
    }

    /**
     * Opens the messaging app via an "sms:" ACTION_VIEW with the share text in the sms_body extra.
     * Any failure shows a "not supported" dialog, which needs the context to be an Activity.
     */
    protected void shareViaSms(MagazineInfo magazineInfo) {

        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", buildShareText(magazineInfo));
            context.startActivity(sendIntent);
        } catch (Exception e) {

            MainMenu.showConfirmDialog((Activity) context,
                    false, // cancelable
                    context.getResources().getString(R.string.Error), // title,
                    context.getResources().getString(R.string.Not_Supported), // message,
                    context.getResources().getString(R.string.OK), // OK
                    null, // Cancel,
                    null, // okListener
                    null); // cancelListener
            e.printStackTrace();
        }

    }

    /**
     * Sends the share text straight to the Line app by package name. If that fails with any
     * exception, it opens the app's store listing instead.
     */
    protected void shareViaLine(MagazineInfo magazineInfo) {

        try {
            Intent lineIntent = new Intent(android.content.Intent.ACTION_SEND);
            lineIntent.putExtra(android.content.Intent.EXTRA_TEXT, buildShareText(magazineInfo));
            lineIntent.setType("text/plain");
            lineIntent.setPackage("jp.naver.line.android");
            context.startActivity(lineIntent);
        } catch (Exception e) {

            try {
                // A market: URI needs a store app to handle it; if none does, the same listing is
                // opened over https in a browser.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android"));
                context.startActivity(intent);
            } catch (android.content.ActivityNotFoundException e2) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android"));
                context.startActivity(intent);
            }
        }

    }

    /**
     * The title always comes from the magazine field, not the argument. The code at the end comes
     * from the argument, and how it is read depends on the type. Magazines use extractCode on the
     * argument's link, type 1 uses getCode(), and type 3 uses getAudioId().
     */
    protected String buildShareText(MagazineInfo magazineInfo){

        String mesage = context.getResources().getString(R.string.share_detail_part1) + " " + magazine.getTitle() + " "
                + context.getResources().getString(R.string.share_detail_part2) + context.getResources().getString(R.string.app_name) + "\n"
                + "http://store.example/magazine/issue/" + extractCode(magazineInfo.getLink());

        if (contentType == 1) {
            mesage = context.getResources().getString(R.string.share_detail_part1_1) + " " + magazine.getTitle() + " "
                    + context.getResources().getString(R.string.share_detail_part2) + context.getResources().getString(R.string.app_name) + "\n"
                    + "https://store.example/book/" + magazineInfo.getCode();
        }
        if (contentType == 3) {
            mesage = context.getResources().getString(R.string.share_detail_part1_audio_book) + " " + magazine.getTitle() + " "
                    + context.getResources().getString(R.string.share_detail_part2) + context.getResources().getString(R.string.app_name) + "\n"
                    + "https://store.example/audio/" + magazineInfo.getAudioId();
        }

        return mesage;
    }

    /**
     * Only clears the stored content-warning-shown flag; nothing is displayed here.
     */
    protected void showLoginPrompt(Context mContext) {
        AppSettings.setContentWarningShown(mContext, false);
    }

    protected abstract ActionDialog.OnItemClickListener getActionListener();

}
