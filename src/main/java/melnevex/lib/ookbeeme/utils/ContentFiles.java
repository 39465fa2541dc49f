/*
 * Provides static helpers for a network check, the device name, the current user id, a
 * terms-of-service dialog and, mainly, the on-disk layout of downloaded issues. Issue content
 * lives under the storage root in a "books_buffet" folder, with one subfolder per issue code and a
 * "pdf", "epub", "audio" or "ixvavel" folder inside it for each format. Each getter creates
 * missing folders as it goes. A second layout, built by ensureDirectory and ensureTypedDirectory
 * under a root the caller gives, puts the format folder first and the issue code inside it.
 * extractIssueCode reads an issue code back out of a path or URI.
 */
package melnevex.lib.ookbeeme.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.AppResources;
import melnevex.lib.format.FileFormat;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;

public class ContentFiles {

    /**
     * SEPARATOR and LIBRARY_ROOT_SEGMENT are only used together, by extractIssueCode.
     */
    private static final String SEPARATOR = "/";
    public static final String SAMPLE_AUDIO_URL = "https://media-bucket.example/audio/4188/sample.mp4";

    private static final String LIBRARY_ROOT_SEGMENT = "mi";
    private static final String BOOKS_DIR = "books";
    private static final String MAGAZINES_DIR = "magazines";
    private static final String AUDIOS_DIR = "audios";
    private static final String NEWSPAPERS_DIR = "newspapers";
    /**
     * With no context given, falls back to the application context from AppConfig and returns
     * false if that is also null. Returns true whenever the system reports any active network
     * info; no further connection state is read.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
            if (context == null)
                return false;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connectivity.getActiveNetworkInfo() != null);
    }

    /**
     * Upper-cases only the first letter of Build.BRAND and joins it to Build.MODEL with a space;
     * for example, brand "pixel" and model "X1" give "Pixel X1". An empty brand throws inside the
     * try, and the brand is then used unchanged.
     */
    public static String getDeviceName() {
        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        try {
            manufacturer = Character.toString(manufacturer.charAt(0)).toUpperCase() + manufacturer.substring(1);
        }catch (Exception e){

        }
        return manufacturer + " " + model;
    }

    /**
     * Dereferences the session and the user without null checks, so it needs a logged-in session
     * to exist.
     */
    public static String getCurrentUserId() {
        return UserManager.getInstance().getSession().getUser().getUserId();
    }

    /**
     * Copies the raw terms resource into memory one byte at a time and converts it with
     * ByteArrayOutputStream.toString(), which uses the platform default charset. It then shows the
     * text as black, 10-pixel-padded text inside a ScrollView. If reading throws an IOException,
     * the dialog still opens, with empty text.
     */
    public static void showTermsOfService(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle("TERMS OF SERVICES");
        final ScrollView scrollView = new ScrollView(ctx);
        final TextView textView = new TextView(ctx);
        InputStream inputStream = ctx.getResources().openRawResource(AppResources.raw.termsOfService);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int c;
        try {
            c = inputStream.read();
            while (c != -1) {
                byteArrayOutputStream.write(c);
                c = inputStream.read();
            }
            inputStream.close();
            String terms = byteArrayOutputStream.toString();

            textView.setText(terms);
        } catch (IOException e) {
            e.printStackTrace();
        }
        textView.setTextColor(Color.BLACK);
        textView.setPadding(10, 10, 10, 10);
        scrollView.addView(textView);
        builder.setView(scrollView);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Deprecated
    private static File getIssueDirectoryLegacy(IssueInfo issueInfo, int nsp) {
        return null;
    }

    public static File getIssueDirectory(IssueInfo issueInfo) {
        return getIssueDirectory(issueInfo.getIssueCode());
    }

    /**
     * Uses mkdir, which creates one level only, so the storage root from StorageManager must
     * already exist for these folders to be made. For example, issue code "ABC" gives
     * <root>/books_buffet/ABC.
     */
    public static File getIssueDirectory(String issueCode) {
        File root = new File(StorageManager.getRootDir(), "books_buffet");
        if (!root.exists())
            root.mkdir();
        File ret = new File(root, issueCode);
        if (!ret.exists())
            ret.mkdir();
        return ret;
    }

    /**
     * Same as the two-argument form with ensure set to true, so the pdf folder is created if
     * missing.
     */
    public static File getPdfDirectory(String issueCode) {
        return getPdfDirectory(issueCode, true);
    }

    public static File getPdfDirectory(String issueCode, boolean ensure) {
        // ensure=false skips only the "pdf" subfolder; the issue folder itself is still created by
        // getIssueDirectory. The same holds for the epub, audio and ixvavel variants.
        File root = getIssueDirectory(issueCode);
        File ret = new File(root, "pdf");
        if (!ret.exists() && ensure)
            ret.mkdir();
        return ret;
    }

    public static File getEpubDirectory(String issueCode) {
        return getEpubDirectory(issueCode, true);
    }

    public static File getEpubDirectory(String issueCode, boolean ensure) {
        File root = getIssueDirectory(issueCode);
        File ret = new File(root, "epub");
        if (!ret.exists() && ensure)
            ret.mkdir();
        return ret;
    }

    public static File getAudioDirectory(String issueCode) {
        return getAudioDirectory(issueCode, true);
    }

    public static File getAudioDirectory(String issueCode, boolean ensure) {
        File root = getIssueDirectory(issueCode);
        File ret = new File(root, "audio");
        if (!ret.exists() && ensure)
            ret.mkdir();
        return ret;
    }

    public static File getIxvavelDirectory(String issueCode) {
        return getIxvavelDirectory(issueCode, true);
    }

    public static File getIxvavelDirectory(String issueCode, boolean ensure) {
        File root = getIssueDirectory(issueCode);
        File ret = new File(root, "ixvavel");
        if (!ret.exists() && ensure)
            ret.mkdir();
        return ret;
    }

    /**
     * Maps each known format to its folder. Any other value, including null, fails every
     * comparison and falls back to the pdf folder.
     */
    public static File getDirectoryForType(FileFormat contentType, String issueCode) {
        if (contentType == FileFormat.PDF) {
            return getPdfDirectory(issueCode);
        } else if (contentType == FileFormat.IXVAVEL) {
            return getIxvavelDirectory(issueCode);
        } else if (contentType == FileFormat.Epub) {
            return getEpubDirectory(issueCode);
        } else if (contentType == FileFormat.Audio) {
            return getAudioDirectory(issueCode);
        }
        return getPdfDirectory(issueCode);
    }

    public static List<File> listExistingDirectories(String issueCode) {
        // Results come in the order pdf, epub, audio, ixvavel. Probing still creates the issue
        // folder as a side effect.
        List<File> ret = new ArrayList<File>();
        if (getPdfDirectory(issueCode, false).exists())
            ret.add(getPdfDirectory(issueCode, false));
        if (getEpubDirectory(issueCode, false).exists())
            ret.add(getEpubDirectory(issueCode, false));
        if (getAudioDirectory(issueCode, false).exists())
            ret.add(getAudioDirectory(issueCode, false));
        if (getIxvavelDirectory(issueCode, false).exists())
            ret.add(getIxvavelDirectory(issueCode, false));
        return ret;
    }

    /**
     * Returns three folders in a fixed order, each created if absent: rootFile/<issueCode>, then
     * rootFile/pdf/<issueCode>, then rootFile/epub/<issueCode>.
     */
    public static File[] getIssueDirectories(File rootFile, String issueCode) {
        File file = ensureDirectory(rootFile, issueCode, null);
        File pdf = ensureTypedDirectory(rootFile, issueCode, FileFormat.PDF);
        File epub = ensureTypedDirectory(rootFile, issueCode, FileFormat.Epub);
        List<File> files = new ArrayList<>();
        files.add(file);
        files.add(pdf);
        files.add(epub);
        return files.toArray(new File[files.size()]);
    }

    /**
     * The format argument is ignored; only root/issueCode is created.
     */
    public static File ensureDirectory(File root, String issueCode, FileFormat format) {
        File ret = new File(root, issueCode);
        if (!ret.exists())
            ret.mkdir();
        return ret;
    }

    /**
     * Any format other than Epub, including null, is placed under "pdf". Both the format level and
     * the issue-code level below it are created if missing.
     */
    public static File ensureTypedDirectory(File root, String issueCode, FileFormat format) {
        File ret = format == FileFormat.Epub ? new File(root, "epub") : new File(root, "pdf");
        if (!ret.exists())
            ret.mkdir();
        ret = new File(ret, issueCode);
        if (!ret.exists())
            ret.mkdir();
        return ret;
    }

    @Deprecated
    private static File getIssueEpubDirectory(IssueInfo issueInfo) {
        return getEpubDirectory(issueInfo.getIssueCode());
    }

    /**
     * Returns everything after the first "mi/" in the string, or "" if there is none. For
     * "store/mi/ABC", "mi/" is at index 6, so the result is substring(6 + 2 + 1) = "ABC". A string
     * that contains "mi" but never "mi/" also returns "". An earlier word ending in "mi/" would
     * match first.
     */
    public static String extractIssueCode(String uri) {
        int libraryIndex = uri.contains(LIBRARY_ROOT_SEGMENT) ? uri.indexOf(LIBRARY_ROOT_SEGMENT + SEPARATOR) : -1;
        if (libraryIndex < 0)
            return "";
        return uri.substring(libraryIndex + LIBRARY_ROOT_SEGMENT.length() + SEPARATOR.length());
    }
}
