/*
 * Builds and shows a Facebook link-share dialog for a title, image URL and content link. When no
 * message is given, it builds one from string resources chosen by the share type given to the
 * constructor. The context passed in must be an Activity, because the dialog is created from it.
 * The dialog appears only when the SDK reports it can show link content; otherwise nothing is
 * shown and the callback is not called.
 */
package melnevex.lib.share;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import melnevex.lib.AppResources;

public class ShareHelper {
    public static final String bookUrl = "http://www.store.example/Shop/Book/";
    public static final String magazineIssueUrl = "http://www.store.example/Shop/Magazine/issue/";
    public static final String audioUrl = "http://www.store.example/shop/audio/";
    public static final String magazineIssueShopUrl = "http://www.store.example/shop/magazine/issue/";

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    private Context context;
    private int shareType;

    public ShareHelper(Context baseContext, int shareType) {
        context = baseContext;
        this.shareType = shareType;
    }

    public void share(String title, String message, String imageUrl, Uri contentUrl, FacebookCallback<Sharer.Result> callback) {
        // A new callback manager and dialog are made on every call, and the caller's callback is
        // registered on that new pair.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog((Activity) context);
        shareDialog.registerCallback(callbackManager, callback);

        String sharingMessage;
        if (TextUtils.isEmpty(message)) {
            // Pattern: prefix, space, title, space, suffix, closing, newline. The book prefix is
            // the default for any share type other than 1 or 3.
            sharingMessage = context.getResources().getString(AppResources.StringIds.share_book_prefix) + " " + title + " " + context.getResources().getString(AppResources.StringIds.share_suffix) + context.getResources().getString(AppResources.StringIds.share_closing) + "\n";
            // share type 1 is a magazine issue, 3 is audio
            if (shareType == 1) {
                sharingMessage = context.getResources().getString(AppResources.StringIds.share_magazine_prefix) + " " + title + " " + context.getResources().getString(AppResources.StringIds.share_suffix) + context.getResources().getString(AppResources.StringIds.share_closing) + "\n";
            } else if(shareType == 3) {
                sharingMessage = context.getResources().getString(AppResources.StringIds.share_audio_prefix) + " " + title + " " + context.getResources().getString(AppResources.StringIds.share_suffix) + context.getResources().getString(AppResources.StringIds.share_closing) + "\n";
            }
        } else {
            // A non-empty message is used exactly as given, without the resource text.
            sharingMessage = message;
        }

        // Nothing is shown if the dialog cannot handle link content.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentTitle(title)
                    .setImageUrl(Uri.parse(imageUrl))
                    .setContentDescription(sharingMessage)
                    .setContentUrl(contentUrl)
                    .build();

            shareDialog.show(content);
        }
    }
}
