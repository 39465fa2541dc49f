/*
 * Shares magazine, book and audio items by building text and store links and firing Android
 * intents at Twitter, Facebook, LINE, Google+, email and SMS apps. contentType is fixed in the
 * constructor and chooses the URL prefix in getShareUrl and the text prefix in each share method.
 * Twitter, Facebook and Google+ sends are pinned to their packages. When a package is absent, the
 * code either opens a web share URL or reports the package to the ShareListener; the email and SMS
 * paths show an error dialog instead. Facebook SDK sharing is handed to
 * melnevex.lib.share.ShareHelper.
 */
package melnevex.lib.audio.player;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;

import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources.StringIds;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineIssueInfo;
import melnevex.lib.ui.chooser.DialogHelper;

public class ShareHelper {
    /**
     * getShareUrl appends an item code directly to one of these prefixes with no separator, so
     * each prefix ends with a slash.
     */
    public static final String MAGAZINE_URL_PREFIX = "http://shop.example/magazine/issue/";
    public static final String BOOK_URL_PREFIX = "https://shop.example/book/";
    public static final String AUDIO_URL_PREFIX = "https://shop.example/audio/";

    /**
     * Used both for the installed-app checks and for Intent.setPackage, which limits a share
     * intent to that one app.
     */
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String LINE_PACKAGE = "jp.naver.line.android";
    private final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private final String GOOGLE_PLUS_PACKAGE = "com.google.android.apps.plus";

    /**
     * Optional; every call site checks it for null. With no listener, the shareTextTo* methods
     * simply do nothing when the app is missing.
     */
    public ShareListener listener;

    private Context context;
    /**
     * Compared against ContentType int values; any value that matches none of the checked types
     * gets magazine URLs and text.
     */
    private int contentType;



    public ShareHelper(Context c, int contentType) {
        this.context = c;
        this.contentType = contentType;
    }

    public void setListener(ShareListener listener) {
        this.listener = listener;
    }

    /**
     * Hands off to the class of the same name in melnevex.lib.share, which gets this helper's
     * context and contentType. The outcome reaches callback.
     */
    public void shareToFacebook(String title, String caption, String shareUrl, Uri imageUrl, final FacebookCallback<Sharer.Result> callback) {
        // A new delegate is built on each call, so nothing from an earlier Facebook share is kept
        // here.
        melnevex.lib.share.ShareHelper shareHelper = new melnevex.lib.share.ShareHelper(context, contentType);
        shareHelper.share(title, caption, shareUrl, imageUrl, callback);
    }

    public String getShareUrl(String magazineCode) {
        String shareUrl = MAGAZINE_URL_PREFIX + magazineCode;
        if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.DISNEYBOOK.getIntValue())
            shareUrl = BOOK_URL_PREFIX + magazineCode;
        if (contentType == ContentType.AUDIO.getIntValue())
            shareUrl = AUDIO_URL_PREFIX + magazineCode;

        return shareUrl;
    }

    public boolean isTwitterInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            // Only whether getPackageInfo throws matters; the returned info is discarded.
            // NameNotFoundException means the package is not installed, and the three checks below
            // work the same way.
            pm.getPackageInfo(TWITTER_PACKAGE, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    public boolean isLineInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(LINE_PACKAGE, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    public boolean isFacebookInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(FACEBOOK_PACKAGE, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    public boolean isGooglePlusInstalled() {
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(GOOGLE_PLUS_PACKAGE, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }

        return app_installed;
    }

    /**
     * The intent is not pinned to a package or a mail type, so any app that accepts plain-text
     * ACTION_SEND can be picked. The text is just the item's share URL.
     */
    public void shareByEmail(String magazineCode) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TITLE, "Sample Reader");
        i.putExtra(Intent.EXTRA_TEXT, getShareUrl(magazineCode));
        i.setType("text/plain");
        try {
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            // Shown only when no activity handles the send. OK just dismisses the dialog, and
            // Html.fromHtml colours the title black.
            new AlertDialog.Builder(context)
                    .setTitle(Html.fromHtml("<font color='#000000'>You don't have email application!</font>"))
                    .setMessage("Please install some application email..")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }

    }

    public void shareMagazineToTwitter(String code, MagazineInfo magazine) {
        // The text is prefix, title, middle and end strings, then a newline; the URL is appended
        // later. The magazine prefix is the default, and BOOK and AUDIO take their own prefixes.
        // DISNEYBOOK keeps the magazine prefix here, although getShareUrl gives it the book URL.
        String shareText = context.getResources().getString(StringIds.share_magazine_prefix) + " " + magazine.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";
        if (contentType == ContentType.BOOK.getIntValue())
            shareText = context.getResources().getString(StringIds.share_book_prefix) + " " + magazine.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";
        if (contentType == ContentType.AUDIO.getIntValue())
            shareText = context.getResources().getString(StringIds.share_audio_prefix) + " " + magazine.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TITLE, getShareUrl(code));
        i.putExtra(Intent.EXTRA_TEXT, shareText + getShareUrl(code));
        i.setType("text/plain");
        i.setPackage(TWITTER_PACKAGE);
        // Tries the pinned intent first and catches the failure, instead of checking the package
        // beforehand as shareIssueToTwitter does.
        try {
            context.startActivity(i);
        } catch (android.content.ActivityNotFoundException ex) {
            Intent tweet = null;
            try {
                // Web fallback: the text and URL are URL-encoded back to back into the text
                // parameter, with the magazine code in t. Every Java platform must support UTF-8,
                // so the catch below is not expected to run.
                tweet = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(shareText, "UTF-8") + URLEncoder.encode(getShareUrl(code), "UTF-8") + "&t=" + URLEncoder.encode(magazine.getCode(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            context.startActivity(tweet);
        }
    }

    public void shareTextToTwitter(String title, String shareText) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // Null or empty titles are skipped, so no empty EXTRA_TITLE is sent.
        if(title != null && !title.isEmpty()) {
            i.putExtra(Intent.EXTRA_TITLE, title);
        }
        i.putExtra(Intent.EXTRA_TEXT, shareText);
        i.setType("text/plain");
        i.setPackage(TWITTER_PACKAGE);
        // Checks the package before starting, so an absent app goes to the listener instead of
        // throwing ActivityNotFoundException.
        if(isTwitterInstalled() == true) {
            context.startActivity(i);
            return;
        }

        if(listener != null) {
            listener.onAppMissing(TWITTER_PACKAGE);
        }
    }

    public void shareIssueToTwitter(String code, MagazineIssueInfo issue) {
        String shareText = context.getResources().getString(StringIds.share_magazine_prefix) + " " + issue.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";
        // Here AUDIO shares the book prefix, unlike shareMagazineToTwitter, which has a separate
        // audio prefix.
        if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.AUDIO.getIntValue())
            shareText = context.getResources().getString(StringIds.share_book_prefix) + " " + issue.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TITLE, getShareUrl(code));
        i.putExtra(Intent.EXTRA_TEXT, shareText + getShareUrl(code));
        i.setType("text/plain");
        i.setPackage(TWITTER_PACKAGE);
        // Checks installation first; without the app, the tweet web page opens with the issue code
        // in t.
        if (isTwitterInstalled()) {
            context.startActivity(i);
        } else {
            Intent tweet = null;
            try {
                tweet = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(shareText, "UTF-8") + URLEncoder.encode(getShareUrl(code), "UTF-8") + "&t=" + URLEncoder.encode(issue.getCode(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            context.startActivity(tweet);
        }
    }

    public void shareMagazineToFacebook(String code, MagazineInfo magazine) {
        String shareText = context.getResources().getString(StringIds.share_magazine_prefix) + " " + magazine.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";
        if (contentType == 1)
            shareText = context.getResources().getString(StringIds.share_book_prefix) + " " + magazine.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";

        // Runs shareTextToFacebook first, with the share URL as title and the text plus URL as
        // body. The intent below is then sent as well, either to the Facebook app or to the web
        // sharer page.
        shareTextToFacebook(getShareUrl(code), (shareText + getShareUrl(code)));

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TITLE, getShareUrl(code));
        i.putExtra(Intent.EXTRA_TEXT, shareText + getShareUrl(code));
        i.setType("text/plain");
        i.setPackage(FACEBOOK_PACKAGE);
        if (isFacebookInstalled()) {
            context.startActivity(i);
        } else {
            Intent share = null;
            try {
                // Web fallback: the encoded text and URL are joined in the u parameter, and the
                // magazine code goes in t.
                share = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(shareText, "UTF-8") + URLEncoder.encode(getShareUrl(code), "UTF-8") + "&t=" + URLEncoder.encode(magazine.getCode(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            context.startActivity(share);
        }
    }

    /**
     * Same flow as shareTextToTwitter with the Facebook package: the pinned intent starts if the
     * app is installed, otherwise onAppMissing is called when a listener is set.
     */
    public void shareTextToFacebook(String title, String shareText) {
        Intent i = new Intent(Intent.ACTION_SEND);
        if(title != null && !title.isEmpty()) {
            i.putExtra(Intent.EXTRA_TITLE, title);
        }

        i.putExtra(Intent.EXTRA_TEXT, shareText);
        i.setType("text/plain");
        i.setPackage(FACEBOOK_PACKAGE);
        if(isFacebookInstalled()) {
            context.startActivity(i);
            return;
        }

        if(listener != null) {
            listener.onAppMissing(FACEBOOK_PACKAGE);
        }
    }

    /**
     * Issue counterpart of shareMagazineToFacebook without the shareTextToFacebook call. BOOK and
     * AUDIO use the book prefix.
     */
    public void shareIssueToFacebook(String code, MagazineIssueInfo issue) {
        String shareText = context.getResources().getString(StringIds.share_magazine_prefix) + " " + issue.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";
        if (contentType == ContentType.BOOK.getIntValue() || contentType == ContentType.AUDIO.getIntValue())
            shareText = context.getResources().getString(StringIds.share_book_prefix) + " " + issue.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n";

        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TITLE, getShareUrl(code));
        i.putExtra(Intent.EXTRA_TEXT,shareText + getShareUrl(code));
        i.setType("text/plain");
        i.setPackage(FACEBOOK_PACKAGE);
        if (isFacebookInstalled()) {
            context.startActivity(i);
        } else {
            Intent share = null;
            try {
                share = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/sharer.php?u=" + URLEncoder.encode(shareText, "UTF-8") + URLEncoder.encode(getShareUrl(code), "UTF-8") + "&t=" + URLEncoder.encode(issue.getCode(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            context.startActivity(share);
        }
    }

    /**
     * A null smsBody is replaced by buildIssueShareText; a non-null body, even an empty one, is
     * sent as is.
     */
    public void shareIssueBySms(MagazineIssueInfo issue, String smsBody, String magazineShareUrl) {
        if (smsBody == null) {
            smsBody = buildIssueShareText(issue, magazineShareUrl);
        }
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            // The bare sms: URI opens a messaging app with no recipient; sms_body is the extra
            // that SMS apps read to fill in the message.
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", smsBody);
            context.startActivity(sendIntent);
        } catch (Exception e) {
            Resources res = context.getResources();
            DialogHelper.showActionDialog(context, false, res.getString(StringIds.share_error_title), res.getString(StringIds.share_error_message), res.getString(StringIds.share_error_button), null, false, false, null, null);
            e.printStackTrace();
        }
    }

    public  void  shareIssueByEmail(MagazineIssueInfo issue, String shareText, String magazineShareUrl)
    {
        if(shareText == null) {
            shareText = buildIssueShareText(issue, magazineShareUrl);
        }

        Resources res  = context.getResources();

        // Main chooser intent, using the mail MIME type; the loop below may pin it to an email
        // package.
        final android.content.Intent emailIntent = new android.content.Intent();
        emailIntent.setAction(android.content.Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_TITLE, "Sample Reader");
        emailIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        emailIntent.setType("message/rfc822");

        PackageManager pm = context.getPackageManager();
        // Used only to ask which activities accept plain-text ACTION_SEND; it is never started.
        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType("text/plain");
        Intent chooserIntent = Intent.createChooser(emailIntent, res.getString(StringIds.share_chooser_title));
        List<ResolveInfo> resolved = pm.queryIntentActivities(mainIntent,0);
        List targeted = new ArrayList<>();
        int i = 0;
        for (i = 0; i < resolved.size(); i++) {
            ResolveInfo ri = resolved.get(i);
            String packageName = ri.activityInfo.packageName;
            // Substring match: when several packages match, the last one wins for emailIntent. The
            // matched email app is still added to the extra list below. Names containing
            // "twitter", "facebook" or "line" anywhere are dropped, so any package with "line" in
            // its name is left out too.
            if (packageName.contains("android.email")) {
                emailIntent.setPackage(packageName);
            } else if (packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("line")) {
                // these apps have their own share actions, so they are left out of the chooser
                continue;
            }
            // Each kept app gets an explicit component, so its chooser entry opens that exact
            // activity with plain-text send extras.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, "Sample Reader");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");

            // LabeledIntent shows the app's own label and icon; the package name is the source
            // package used to load them.
            targeted.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
        }
        // EXTRA_INITIAL_INTENTS places these entries ahead of the targets the chooser finds for
        // emailIntent.
        chooserIntent.putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, (LabeledIntent[])targeted.toArray(new LabeledIntent[targeted.size()]));
        try
        {
            context.startActivity(chooserIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // Only ActivityNotFoundException is caught here, whereas the SMS path catches any
            // exception.
            DialogHelper.showActionDialog(context, false, res.getString(StringIds.share_error_title), res.getString(StringIds.share_error_message), res.getString(StringIds.share_error_button), null, false, false, null,null);
        }
    }

    public void shareIssueToLine(MagazineIssueInfo issue, String shareText, String magazineShareUrl) {
        // A null shareText falls back to buildIssueShareText.
        if(shareText == null) { shareText = buildIssueShareText(issue, magazineShareUrl);}
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.setType("text/plain");
            intent.setPackage(LINE_PACKAGE);
            context.startActivity(intent);
        } catch (Exception e) {
            if(listener != null) {
                listener.onAppMissing(LINE_PACKAGE);
            } else {
                try {
                    // The market: URI needs a store app. Without one, the https store page is
                    // tried, and a failure there propagates to the caller.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android")));
                }
            }
            e.printStackTrace();
        }
    }

    /**
     * Same check-then-report flow as shareTextToTwitter, for the Google+ package.
     */
    public void shareTextToGooglePlus(String title, String shareText) {
        Intent i = new Intent(Intent.ACTION_SEND);
        if(title != null && !title.isEmpty()) {
            i.putExtra(Intent.EXTRA_TITLE, title);
        }

        i.putExtra(Intent.EXTRA_TEXT, shareText);
        i.setType("text/plain");
        i.setPackage(GOOGLE_PLUS_PACKAGE);
        if(isGooglePlusInstalled() == true) {
            context.startActivity(i);
            return;
        }

        if(listener != null) {
            listener.onAppMissing(GOOGLE_PLUS_PACKAGE);
        }
    }

    /**
     * Overload for melnevex.lib.data.MagazineIssueInfo. The default body always uses the magazine
     * prefix and magazine name, whatever contentType is, then magazineShareUrl + issue code.
     */
    public void shareIssueBySms(melnevex.lib.data.MagazineIssueInfo issue, String smsBody, String magazineShareUrl) {
        // magazineShareUrl is followed directly by the issue code, with no separator inserted
        // between them.
        if (smsBody == null) {
            smsBody = context.getResources().getString(StringIds.share_magazine_prefix) + " " + issue.getMagazineName() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n" + magazineShareUrl + issue.getMagazineIssueCode();
        }
        // The send and the error handling match the other shareIssueBySms overload.
        try {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setData(Uri.parse("sms:"));
            sendIntent.putExtra("sms_body", smsBody);
            context.startActivity(sendIntent);
        } catch (Exception e) {
            Resources res = context.getResources();
            DialogHelper.showActionDialog(context, false, res.getString(StringIds.share_error_title), res.getString(StringIds.share_error_message), res.getString(StringIds.share_error_button), null, false, false, null, null);
            e.printStackTrace();
        }
    }

    private String buildIssueShareText(MagazineIssueInfo issue, String magazineShareUrl) {
        String shareText = context.getResources().getString(StringIds.share_magazine_prefix) + " " + issue.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n" + magazineShareUrl + issue.getCode();
        if (contentType == ContentType.BOOK.getIntValue())
            shareText = context.getResources().getString(StringIds.share_book_prefix) + " " + issue.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n" + BOOK_URL_PREFIX + issue.getCode();

        if (contentType == ContentType.AUDIO.getIntValue())
            shareText = context.getResources().getString(StringIds.share_book_prefix) + " " + issue.getTitle() + " " + context.getResources().getString(StringIds.share_text_middle) + context.getResources().getString(StringIds.share_text_end) + "\n" + AUDIO_URL_PREFIX + issue.getAudioId();
        return shareText;
    }


    /**
     * Called with the package name when a target app is absent: by the shareTextTo* methods, and
     * by shareIssueToLine when a listener is set.
     */
    public interface ShareListener {
        void onAppMissing(String pkg);
    }
}
