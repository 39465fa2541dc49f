/*
 * Static helpers used across the app's screens: connectivity checks and a blocking HTTP fetch,
 * device and package queries, intents that open other screens or apps with a shared enter/exit
 * transition, small view animations, and string utilities such as accent stripping, hex and MD5
 * encoding, URL decoding and list chunking. The methods share only the class's constant fields and
 * keep nothing between calls, so they can be called in any order. The navigation helpers pass data
 * to their target activities through named intent extras, so those key names must match what each
 * receiving activity reads.
 */
package com.ixvavel.gapp.m;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvavel.gapp.AppConstants;
import com.ixvavel.gapp.AppResources;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.ui.ArticleActivity;
import com.ixvavel.gapp.ui.BookmarksActivity;
import com.ixvavel.gapp.ui.DialogFactory;
import com.ixvavel.gapp.ui.LaneActivity;
import com.ixvavel.gapp.ui.WebViewActivity;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.twmacinta.util.MD5;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import junit.framework.Assert;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class CommonUtils {
	private static final String MAIN_APP_PACKAGE = "com.ixvavel.android";
	private static final String SWF_PLAYER_PACKAGE = "com.ixvavel.swfplayer";
	/**
	 * Accent tables for removeDiacritics: each accented character maps to the plain character at
	 * the same index in the matching plain table, so any edit must keep both strings aligned
	 * character for character.
	 */
	private static final String ACCENTED_CHARS = "ạảãàáâậầấẩẫăắằặẳẵóòọõỏôộổỗồốơờớợởỡéèẻẹẽêếềệểễúùụủũưựữửừứíìịỉĩýỳỷỵỹđð";
	private static final String PLAIN_CHARS = "aaaaaaaaaaaaaaaaaoooooooooooooooooeeeeeeeeeeeuuuuuuuuuuuiiiiiyyyyydd";
	private static final String ACCENTED_UPPER_CHARS = "ẠẢÃÀÁÂẬẦẤẨẪĂẮẰẶẲẴÓÒỌÕỎÔỘỔỖỒỐƠỜỚỢỞỠÉÈẺẸẼÊẾỀỆỂỄÚÙỤỦŨƯỰỮỬỪỨÍÌỊỈĨÝỲỶỴỸÐĐ";
	private static final String PLAIN_UPPER_CHARS = "AAAAAAAAAAAAAAAAAOOOOOOOOOOOOOOOOOEEEEEEEEEEEUUUUUUUUUUUIIIIIYYYYYDD";
	/**
	 * The combined lower-plus-upper tables keep that alignment because both pairs are concatenated
	 * in the same order.
	 */
	private static final String ACCENTED_ALL_CHARS = ACCENTED_CHARS.concat(ACCENTED_UPPER_CHARS);
	private static final String PLAIN_ALL_CHARS = PLAIN_CHARS.concat(PLAIN_UPPER_CHARS);
	
	private static final String TAG = Logger.makeLogTag(CommonUtils.class);
	/**
	 * Lowercase extensions checked by isKnownFileType; the comparison there is case-sensitive, so
	 * "photo.JPG" does not match "jpg".
	 */
	private static final String[] FILE_EXTENSIONS = { "png", "jpg", "jpeg", "gif", "bmp", "ttf", "woff", "css", "mp3", "ogg", "wav", "mp4", "ogv", "m4v", "webm" };

	public static boolean isNetworkAvailable(final Context context) {
		final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Scans every network the manager reports and stops at the first connected one; if none is
		// connected the result stays false.
		final NetworkInfo[] info = conMgr.getAllNetworkInfo();

		boolean net = false;
		for (int i = 0; i < info.length; i++) {
			if (info[i].isConnected()) {
				net = true;
				break;
			}
		}
		return net;
	}

	public static void showNoNetworkDialog(final Context context) {
		// Shows the alert only when no network is connected, unlike showNetworkDialog below, which
		// shows the same alert unconditionally.
		if (!isNetworkAvailable(context)) {
			DialogFactory.showAlert(context, context.getString(AppResources.StringIds.noNetworkTitle), context.getString(AppResources.StringIds.noNetworkMessage), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}

	public static void showNetworkDialog(final Context context) {
		DialogFactory.showAlert(context, context.getString(AppResources.StringIds.noNetworkTitle), context.getString(AppResources.StringIds.noNetworkMessage), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Runs the request synchronously on the calling thread, so it must not be called from the
	 * Android main thread. A new client is built for each call.
	 */
	public static Response fetchResponse(String url) throws IOException {
		final Request request = new Request.Builder().url(url).build();
		final OkHttpClient client = new OkHttpClient();
		final Response response = client.newCall(request).execute();
		// On a non-2xx status the body is closed here and null is returned; on success the caller
		// owns the response and must close its body.
		if (!response.isSuccessful()) {
			response.body().close();
			return null;
		}
		return response;
	}

	public static String getDeviceId(Context ctx) {
		final String tmDevice = android.provider.Settings.System.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		final String androidId = Build.MODEL + "|" + Build.CPU_ABI + "|" + android.os.Build.VERSION.SDK_INT;
		final String uniqueId = tmDevice + androidId;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(uniqueId.getBytes());
			final byte messageDigest[] = digest.digest();
			final StringBuilder hexString = new StringBuilder();
			for (int i = 0; i < messageDigest.length; i++) {
				final String h = Integer.toHexString(0xFF & messageDigest[i]);
				if (h.length() == 1) {
					hexString.append(h + "0" + h);
				}
				else {
					hexString.append(h);
				}
			}
			return hexString.toString();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable: returns a random 130-bit number in base 32, so the
		// id then differs on every call.
		return new BigInteger(130, new SecureRandom()).toString(32);
	}

	public static String getDeviceInfo() {
		String os = "OS: Android, ";
		String vers = "Version: " + Build.VERSION.RELEASE + ", ";
		String sdk = "SDK: " + Build.VERSION.SDK_INT + ", ";
		String model = "Model: " + Build.MODEL + ", ";
		String manu = "Manufacturer: " + Build.MANUFACTURER;
		return os + vers + sdk + model + manu;
	}

	public static String getAppVersionName(Context ctx) {
		String version = "";
		try {
			// Any failure, including a missing package entry, leaves the empty string as the
			// result.
			version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		}
		catch (Exception e) {}
		return version;
	}

	public static boolean isSwfPlayerInstalled(final Context ctx) {
		return isPackageInstalled(SWF_PLAYER_PACKAGE, ctx);
	}
	
	public static boolean isMainAppInstalled(final Context ctx) {
		return isPackageInstalled(MAIN_APP_PACKAGE, ctx);
	}

	public static boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// Only the exception matters here; reaching the next line means the package exists.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	public static void openSwfPlayer(final Activity activity, final String pubUrl, final String detailUrl) {
		// Builds a custom "swf" scheme URI that the player app handles, passing the publication
		// URL and the URL to return to.
		final String playerUrl = "swf://com.ixvavel.swfplayer?location=" + pubUrl + "&callbackUri=" + detailUrl;
		Uri uri = Uri.parse(playerUrl);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(it);
		}
		catch (ActivityNotFoundException e) {
			openMarketPage(activity, SWF_PLAYER_PACKAGE);
		}
	}
	
	public static void openMarketPage(final Activity activity, final String packageName) {
		Uri uri = Uri.parse("market://details?id=" + packageName);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		try {
			activity.startActivity(it);
		}
		catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void launchMainApp(final Activity activity) {
		// Null when the main app is not installed or has no launcher activity, in which case
		// nothing happens.
		Intent LaunchIntent = activity.getPackageManager().getLaunchIntentForPackage(MAIN_APP_PACKAGE);
		if (LaunchIntent != null) {
			activity.startActivity(LaunchIntent);
		}
	}

	public static int dpToPx(float dp) {
		// Uses the system display metrics and truncates toward zero; at density 1.5, 10 dp gives
		// 15 px and 7 dp gives 10 px (10.5 truncated).
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
	}

	public static void slideIn(View view) {
		view.setVisibility(View.VISIBLE);
		// Starts one view-height below its final position and moves up to it over 200 ms; a view
		// not yet laid out has height 0 and so does not move.
		TranslateAnimation ta = new TranslateAnimation(0, 0, view.getHeight(), 0);
		ta.setDuration(200);
		view.setAnimation(ta);
	}

	public static void slideOut(View view) {
		view.setVisibility(View.INVISIBLE);
		// The view is hidden first while the animation moves it down by its own height over 200
		// ms.
		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, view.getHeight());
		ta.setDuration(200);
		view.setAnimation(ta);
	}

	@SuppressLint("NewApi")
	public static void setImageAlphaCompat(ImageView imageView, int alpha) {
		// setImageAlpha() only exists from API 16 on; older versions use the deprecated setAlpha(int)
		if (Build.VERSION.SDK_INT >= 16) {
			imageView.setImageAlpha(alpha);
		}
		else {
			imageView.setAlpha(alpha);
		}
	}

	public static boolean isKnownFileType(String path) {
		// Files with the ".private" suffix are accepted whatever their inner extension is.
		if (path.endsWith(".private")) {
			return true;
		}
		// FilenameUtils returns the text after the last dot, or an empty string when there is
		// none, which matches no entry.
		String extension = FilenameUtils.getExtension(path);
		for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
			if (FILE_EXTENSIONS[i].equals(extension)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isVideoFile(String path) {
		if (path.endsWith(".private")) {
			// Strips the ".private" suffix so the real extension is checked; "clip.mp4.private"
			// becomes "clip.mp4" and counts as video.
			path = path.substring(0, path.length() - ".private".length());
		}
		if (path.endsWith(".mp4") || path.endsWith(".ogv") || path.endsWith(".m4v") || path.endsWith(".webm")) {
			return true;
		}
		return false;
	}

	public static String removeDiacritics(String st) {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < st.length(); i++) {
			// Looks the character up in the combined table; for example 'ầ' is found and replaced
			// by 'a', while characters not in the table, such as digits, are copied unchanged.
			int n = ACCENTED_ALL_CHARS.indexOf(st.charAt(i));
			if (n >= 0) {
				sb.append(PLAIN_ALL_CHARS.charAt(n));
			}
			else {
				sb.append(st.charAt(i));
			}
		}
		return sb.toString();
	}
	
	public static String localizeUnitSuffix(final Context ctx, final String origValue) {
		String value = origValue;
		// Takes the last character as the unit, so the input must be non-empty; an empty string
		// makes substring throw.
		String suffix = value.substring(value.length() - 1);
		if (suffix.equalsIgnoreCase("m")) {
			// For example "15m" becomes "15" plus a space plus the localized minutes string;
			// values ending in anything other than m or d are returned unchanged.
			value = value.substring(0, value.length() - 1) + " " + ctx.getString(AppResources.StringIds.minutes);
		}
		else if (suffix.equalsIgnoreCase("d")) {
			value = value.substring(0, value.length() - 1) + " " + ctx.getString(AppResources.StringIds.days);
		}
		return value;
	}

	public static String getUtcTimestamp() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		// Minute precision with no zone suffix; the UTC zone set next makes the output independent
		// of the device's zone.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		df.setTimeZone(tz);
		String nowAsISO = df.format(new Date());
		return nowAsISO;
	}

	public static SpannableString makeSerifSpan(final String origStr) {
		SpannableString spanStr = new SpannableString(origStr);
		// The serif typeface span covers the whole string from index 0 to its length.
		spanStr.setSpan(new TypefaceSpan("serif"), 0, origStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spanStr;
	}
	
	public static void setActionBarTitle(final ActionBar actionBar, final String title) {
		// On LG devices running Android 4.1.2 the title is set as plain text; on every other
		// device it is set as a serif span.
		if (Build.MANUFACTURER != null && (Build.MANUFACTURER.equalsIgnoreCase("lge") || Build.MANUFACTURER.equalsIgnoreCase("lg")) 
				&& Build.VERSION.RELEASE != null && Build.VERSION.RELEASE.equalsIgnoreCase("4.1.2")) {
			actionBar.setTitle(title);
		}
		else {
			actionBar.setTitle(makeSerifSpan(title));
		}
	}

	public static boolean hasSmsApp(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Queries for activities registered for the MMS/SMS directory MIME type; any match counts
		// as an SMS app.
		intent.setType("vnd.android-dir/mms-sms");

		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		return list != null && list.size() > 0;
	}

	public static String readAssetIcon(final Context ctx) {
		String data = null;
		AssetManager assetManager = ctx.getAssets();
		InputStream in = null;
		try {
			in = assetManager.open("icon.png");
			byte[] bytes = IOUtils.toByteArray(in);
			byte[] b64 = Base64Codec.encode(bytes);
			data = new String(b64);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (Base64Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs on both paths and tolerates a null stream when open itself failed.
			IOUtils.closeQuietly(in);
		}
		return data;
	}

	public static void openLane(final Activity activity, final Lane lInfo) {
		// A null activity makes this a no-op, but lInfo is dereferenced without a check, so it
		// must be non-null.
		if (activity != null) {
			final Intent i = new Intent(activity, LaneActivity.class);
			i.putExtra("url", lInfo.url);
			i.putExtra("isbn", lInfo.isbn);
			// Started for a result under REQUEST_CODE_105, so the calling activity's
			// onActivityResult receives what LaneActivity returns.
			activity.startActivityForResult(i, AppConstants.REQUEST_CODE_105);
			activity.overridePendingTransition(AppResources.AnimIds.screenEnter, AppResources.AnimIds.screenExit);
		}
	}

	public static void openLaneUrl(final Activity activity, final String url) {
		final Intent i = new Intent(activity, LaneActivity.class);
		i.putExtra("url", url);
		activity.startActivityForResult(i, AppConstants.REQUEST_CODE_105);
		activity.overridePendingTransition(AppResources.AnimIds.screenEnter, AppResources.AnimIds.screenExit);
	}
	
	private static void openWebView(final Activity activity, final String url) {
		final Intent i = new Intent(activity, WebViewActivity.class);
		i.putExtra("url", url);
		activity.startActivity(i);
		activity.overridePendingTransition(AppResources.AnimIds.screenEnter, AppResources.AnimIds.screenExit);
	}

	public static void openBookmarks(final Activity activity, final Lane lInfo, final LaneIndex lIndex) {
		// Both objects must be non-null for anything to happen; otherwise the call silently does
		// nothing and no screen view is tracked.
		if (lInfo != null && lIndex != null) {
			Analytics.trackScreen("Recently Reading Screen");
			Assert.assertNotNull(lInfo);
			Assert.assertNotNull(lIndex);
			Intent i = new Intent(activity, BookmarksActivity.class);
			// The extra keys here are "LaneInfo" and "LaneIndex" with capitals, while openArticle
			// uses "laneInfo" and "laneIndex"; each must match what its target activity reads.
			i.putExtra("LaneInfo", lInfo);
			i.putExtra("LaneIndex", lIndex);
			activity.startActivityForResult(i, AppConstants.REQUEST_CODE_111);
			activity.overridePendingTransition(AppResources.AnimIds.screenEnter, AppResources.AnimIds.screenExit);
		}
	}

	public static void openArticle(final Activity activity, final Lane lInfo, final LaneIndex lIndex, int pos, final int startElementId) {
		final Intent intent = new Intent(activity, ArticleActivity.class);
		// ArticleActivity receives the lane, its index, the position and the element to start from
		// through these four extras.
		intent.putExtra("laneInfo", lInfo);
		intent.putExtra("laneIndex", lIndex);
		intent.putExtra("position", pos);
		intent.putExtra("startElementId", startElementId);
		activity.startActivity(intent);
		activity.overridePendingTransition(AppResources.AnimIds.screenEnter, AppResources.AnimIds.screenExit);
	}

	public static void applyTypeface(Typeface tf, TextView... args) {
		// Applies the same typeface to every view passed; with no views it does nothing.
		for (TextView tv: args) {
			tv.setTypeface(tf);
		}
	}

	protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			// The high nibble becomes the first character and the low nibble the second; byte -1
			// becomes "ff" and byte 10 becomes "0a", so the output is always twice the input
			// length.
			hexChars[j * 2] = HEX_DIGITS[v >>> 4];
			hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
		}
		return new String(hexChars);
	}
	
	public static String md5Hash(String value) {
		String hash = "";
		try {
			// Hashes the Base64 form of the value's bytes in the platform default charset, not the
			// raw bytes, so results match only other code that Base64-encodes first.
			String b64String = Base64Codec.encodeToString(value.getBytes());
			MD5 m = new MD5();
			m.Update(b64String, null);
			hash = m.asHex();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return hash;
	}
	
	public static <T> List<List<T>> splitIntoChunks(List<T> list, int maxChunkSize) {
		List<List<T>> chunks = new ArrayList<List<T>>();
		// Steps through the list in blocks of maxChunkSize, so that value must be positive; with 5
		// items and size 2 the chunks are [0,1], [2,3] and [4]. An empty list yields no chunks.
		for (int i = 0, length = list.size(); i < length; i += maxChunkSize) {
			// Each chunk is copied into its own ArrayList, so later changes to the source list do
			// not affect the chunks.
			chunks.add(new ArrayList<T>(list.subList(i, Math.min(length, i + maxChunkSize))));
		}
		return chunks;
	}
	
	public static String urlDecode(final String url) {
		String decodedUrl = url.toString();
		// Escape stray '%' and '+' so URLDecoder keeps them literally
		try {
			// A '%' not followed by two hex digits becomes "%25"; for "100%+off%20" the first '%'
			// is escaped and the final "%20" stays.
			decodedUrl = decodedUrl.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
			// Then '+' becomes "%2B" so the decoder keeps it instead of turning it into a space;
			// "100%+off%20" finally decodes to "100%+off" followed by a space.
			decodedUrl = decodedUrl.replaceAll("\\+", "%2B");
			decodedUrl = URLDecoder.decode(decodedUrl, "utf-8");
		}
		catch (Exception e) {
			// On failure the partly escaped string is returned as it stood when the exception was
			// thrown.
			e.printStackTrace();
		}
		return decodedUrl;
	}
}
