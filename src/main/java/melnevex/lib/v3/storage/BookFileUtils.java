/*
 * Collects static file helpers for downloaded reading content: copying streams and files, deleting
 * folder trees, reading and writing data through ciphers from a CipherProvider, and building the
 * folder paths for each format. Writes that must not leave a half-written file go first to a
 * sibling temp file, which is then renamed over the target. Path helpers compute meta-book, legacy
 * books_buffet, obmagazines, obaudio and sample folders, and some of them create the folders as
 * well. Two static fields carry state between calls: the cache directory path captured on the
 * first decryptToCache, and the preview array that savePreviewList rebuilds and writes encrypted.
 */
package melnevex.lib.v3.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import melnevex.lib.AppUtils2;
import melnevex.lib.format.FileFormat;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.model.ObAudioChapterData;
import melnevex.lib.v3.audio.model.ObAudioUserData;
import melnevex.lib.v3.data.MagazineFile;
import melnevex.lib.v3.security.cipher.CipherProvider;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;

public class BookFileUtils {
    public static final String FORMAT_PDF = "pdf";
    public static final String FORMAT_EPUB = "epub";
    public static final String FORMAT_AUDIO = "audio";
    public static final String FOLDER_IXVAVEL = "ixvavel";
    public static final String FOLDER_BOOKS_BUFFET = "books_buffet";
    public static final String FOLDER_BOOKS_BUF = "books_buf";
    public static final String FOLDER_MAGAZINES_BUF = "magazines_buf";
    public static final String FOLDER_BOOKS = "books";

    /**
     * Set from the first Context passed to decryptToCache and reused afterwards, even if a later
     * call passes a different Context.
     */
    private static String cacheDirPath;

    /**
     * Copies in 1 KB chunks until read returns -1. Neither stream is flushed or closed here, so
     * the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Replaces dst's contents with src's. Both streams are closed only after the whole copy
     * finishes.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileInputStream in = new FileInputStream(src);
        FileOutputStream out = new FileOutputStream(dst);
        copyStream(in, out);
        in.close();
        out.close();
    }

    /**
     * Deletes children first, depth-first, because File.delete can remove a directory only once it
     * is empty. The boolean results of delete are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Decrypts into a cache file with the same name as the source, so a later file of that name
     * replaces the earlier copy. The file is returned whether or not decryption worked; if the
     * source can't be opened, the cache file is still created but left empty.
     */
    public static File decryptToCache(File encrypted, Context context, CipherProvider provider, boolean pref) {
        if (cacheDirPath == null) {
            cacheDirPath = context.getCacheDir().getPath();
        }
        File out = new File(cacheDirPath, encrypted.getName());
        InputStream is = openDecryptedStream(encrypted, provider, pref);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(out);
            // is is null when the source could not be opened, and by this point the output file
            // has already been created.
            if (is != null) {
                IOUtils.copy(is, fos);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(is);
        }
        return out;
    }

    /**
     * Opens the file as it is, with no cipher, and returns null if it cannot be opened.
     */
    public static InputStream openInputStream(File encryptedSource) {
        InputStream inputStream = null;
        FileInputStream fissource = null;
        try {
            fissource = new FileInputStream(encryptedSource);
            inputStream = fissource;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return inputStream;
    }

    /**
     * pref is passed unchanged to the provider's getDecryptCipher. Returns null when the file
     * cannot be opened.
     */
    public static InputStream openDecryptedStream(File encryptedSource, CipherProvider provider, boolean pref) {
        InputStream is = openInputStream(encryptedSource);
        if (is == null) {
            return null;
        }
        // Decryption happens lazily as the caller reads. The provider is asked for a cipher on
        // each call.
        return new CipherInputStream(is, provider.getDecryptCipher(pref));
    }

    private static File tempFileOf(File target) {
        // Example: the target /x/book.pdf gives /x/book.pdf.obtemp. Staying in the same folder
        // keeps the rename within one file system.
        return new File(target.getParent(), target.getName() + TEMP_SUFFIX);
    }

    // Writes to a temporary file first, then renames it over the target.
    public static boolean writeBytesAtomic(File target, byte[] data) {
        boolean success = false;
        try {
            File temp = tempFileOf(target);
            FileOutputStream fos = new FileOutputStream(temp);
            fos.write(data);
            fos.flush();
            fos.close();
            // Success is whatever renameTo returns. An IOException before this point leaves
            // success false, and the temp file may remain.
            success = temp.renameTo(target);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Encrypts data into the temp file, then renames it over the target. With no provider, the
     * bytes are written unencrypted through writeBytesAtomic.
     */
    public static boolean writeEncryptedAtomic(File target, byte[] data, CipherProvider provider, boolean pref) {
        if (provider == null) {
            return writeBytesAtomic(target, data);
        }
        boolean success = false;
        try {
            File tempFile = tempFileOf(target);
            FileOutputStream fos = new FileOutputStream(tempFile);
            CipherOutputStream cos = new CipherOutputStream(fos, provider.getEncryptCipher(pref));
            try {
                cos.write(data);
                cos.flush();
                // Closing the cipher stream writes the final cipher block and also closes fos, so
                // it must happen before the rename or the target would miss its tail.
                cos.close();
                success = tempFile.renameTo(target);
            } catch (IOException e) {
                e.printStackTrace();
                // Any failure while writing returns false before the rename, so the target is left
                // untouched.
                return success;
            } catch (Exception e) {
                e.printStackTrace();
                return success;
            }
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns null when the file can't be opened or read, so callers must check for null.
     */
    public static byte[] readBytes(File src) {
        byte[] data = null;
        try {
            FileInputStream fis = new FileInputStream(src);
            data = AppUtils2.readAllBytes(fis);
            fis.close();
        } catch (IOException e) {
        }
        return data;
    }

    static {
        // Runs when the class loads, so pendingPreviews already holds an empty array before any
        // method uses it.
        pendingPreviews = new JSONArray();
    }

    /**
     * Used by tempFileOf. As a compile-time constant it is available even though it is declared
     * after its first use.
     */
    private static final String TEMP_SUFFIX = ".obtemp";

    /**
     * Empties the issue folder obmagazines/<magazine>/<issue> and keeps only Cover.JPEG; see
     * saveCover for how.
     */
    public static void cacheIssueCover(LibraryIssueInfo fdli) {
        File issueDir = getMagazineIssueDir(AppConfig.getInstance().getAppDirectory(), fdli);
        saveCover(issueDir);
    }

    /**
     * Same as getFormatDirCreating with creating set to true, so for the four mapped formats the
     * folder exists on return.
     */
    public static File getFormatDir(FileFormat fmt, String issueCode, String metaBookCode) {
        return getFormatDirCreating(fmt, issueCode, metaBookCode, true);
    }

    /**
     * Lookup only, so no directories are created. The result order is audio, PDF, EPUB, Ixvavel,
     * keeping only those that exist.
     */
    public static List<File> listFormatFiles(String issueCode, String metaBookCode) {
        File audiodir = getFormatDirCreating(FileFormat.Audio, issueCode, metaBookCode, false);
        File pdfdir = getFormatDirCreating(FileFormat.PDF, issueCode, metaBookCode, false);
        File epubdir = getFormatDirCreating(FileFormat.Epub, issueCode, metaBookCode, false);
        File greelanedir = getFormatDirCreating(FileFormat.IXVAVEL, issueCode, metaBookCode, false);

        List<File> files = new ArrayList<File>();
        files.add(audiodir);
        files.add(pdfdir);
        files.add(epubdir);
        files.add(greelanedir);

        List<File> filesExisted = new ArrayList<File>();
        for (File f : files) {
            if (f != null && f.exists()) {
                filesExisted.add(f);
            }
        }

        return filesExisted;
    }

    public static File getMetaBookDir(String metaBookCode) {
        // Example: the meta-book code M1 gives <app dir>/M1/meta-book.
        return new File(StorageManager.getAppDir(), metaBookCode + "/meta-book/");
    }

    /**
     * Builds <app dir>/<metaBookCode>/meta-book/<issueCode>/<format>, and any format other than
     * Epub, PDF, IXVAVEL or Audio yields null. With creating set to true, mkdirs makes every
     * missing parent folder; its result is not checked.
     */
    public static File getFormatDirCreating(FileFormat fmt, String issueCode, String metaBookCode, boolean creating) {
        File formatDir = null;
        if (fmt == FileFormat.Epub) {
            // Example: Epub with issue I7 and meta-book M1 gives <app dir>/M1/meta-book/I7/epub.
            formatDir = new File(getMetaBookDir(metaBookCode), issueCode + "/epub");
        } else if (fmt == FileFormat.PDF) {
            formatDir = new File(getMetaBookDir(metaBookCode), issueCode + "/pdf");
        } else if (fmt == FileFormat.IXVAVEL) {
            formatDir = new File(getMetaBookDir(metaBookCode), issueCode + "/ixvavel");
        } else if (fmt == FileFormat.Audio) {
            formatDir = new File(getMetaBookDir(metaBookCode), issueCode + "/audio");
        }

        if (formatDir != null) {
            if (!formatDir.exists()) {
                if (creating) {
                    formatDir.mkdirs();
                }
            }
        }

        return formatDir;
    }

    public static boolean hasFormatDir(FileFormat fmt, String issueCode, String metaCode) {
        // Passes false, so checking for the folder never creates it.
        File dir = getFormatDirCreating(fmt, issueCode, metaCode, false);
        return dir != null && dir.exists();
    }

    public static File getMagazineIssueDir(File appDir, LibraryIssueInfo fdli) {
        // Example: magazine MZ and issue 12 give <appDir>/obmagazines/MZ/12. Nothing is created.
        return new File(appDir, "obmagazines/" + fdli.getMagazineCode() + "/" + fdli.getCode());
    }

    @Deprecated
    public static File getMagazineIssueDirLegacy(File appDir, LibraryIssueInfo fdli) {
        return new File(appDir, "obmagazines/" + fdli.getMagazineCode() + "/" + fdli.getCode());
    }

    @Deprecated
    public static File getIssueDirLegacy(File appDir, IssueInfo iif) {
        // appDir is ignored; the folder comes from ContentFiles for this issue.
        return ContentFiles.getIssueDirectory(iif);
    }

    public static File getBookFormatDir(IssueInfo info, FileFormat format) {
        // Uses StorageManager's root folder, not the app directory that the meta-book paths use.
        return getBookFormatDirLegacy(StorageManager.getRootDir(), info, format);
    }

    @Deprecated
    public static File getBookFormatDirLegacy(File appDir, IssueInfo iif, FileFormat fmt) {
        // Each case below creates only its last folder with mkdir, so books_buffet/<issueCode>
        // must already exist for the format folder to be made.
        File bdir = new File(appDir, "books_buffet/" + iif.getIssueCode());
        switch (fmt) {
            case PDF:
                File pdf = new File(bdir, "pdf");
                if (!pdf.exists()) {
                    pdf.mkdir();
                }
                return pdf;

            case Epub:
                File epub = new File(bdir, "epub");
                if (!epub.exists()) {
                    epub.mkdir();
                }
                return epub;

            case Audio:
                File audio = new File(bdir, "audio");
                if (!audio.exists()) {
                    audio.mkdir();
                }

                return audio;

            case IXVAVEL:
                File ixvavel = new File(bdir, "ixvavel");
                if (!ixvavel.exists()) {
                    ixvavel.mkdir();
                }

                return ixvavel;
        }
        // Reached for any format that has no case above.
        return null;
    }

    public static File getSampleDir(Context appContext, String bookCode) {
        // getSampleRoot has already created samplePDF, so a single mkdir is enough for
        // <filesDir>/samplePDF/<bookCode>.
        File rootSampleDir = getSampleRoot(appContext);
        File pdfDir = new File(rootSampleDir, bookCode);
        if (!pdfDir.exists()) {
            pdfDir.mkdir();
        }
        return pdfDir;
    }

    public static File getSampleRoot(Context appContext) {
        // Sits in the app's internal files folder, unlike the other paths here, which hang off the
        // app or root directories.
        File pdfDir = new File(appContext.getFilesDir(), "samplePDF");
        if (!pdfDir.exists()) {
            pdfDir.mkdir();
        }
        return pdfDir;
    }

    public static File getPreviewDir(File appDir, String magazineCode, String issueCode) {
        // Returns the path only. savePreviewList writes into this folder without creating it, so
        // it must exist beforehand.
        return new File(appDir, "obmagazines/" + magazineCode + "/" + issueCode + "/preview");
    }

    private static JSONArray pendingPreviews;

    /**
     * Starts the shared pending list afresh with these files and writes it, wrapped as {"d":
     * [...]}, to previewlist.txt. The result of writeBytesTo is not checked.
     */
    public static void savePreviewList(File appDir, List<MagazineFile> magazineFiles, String magazineCode, String issueCode) {
        // Replaces the shared array, so the written list holds only this call's files.
        pendingPreviews = new JSONArray();
        appendPreviewJson(magazineFiles);
        JSONObject previewListObj = new JSONObject();
        try {
            // Each element is a JSON string, not a nested object, because appendPreviewJson stores
            // Gson's text output. The file therefore reads like {"d":["{...}","{...}"]}.
            previewListObj.put("d", pendingPreviews);
            byte[] data = previewListObj.toString().getBytes("UTF-8");
            File dir = getPreviewDir(appDir, magazineCode, issueCode);
            // writeBytesTo encrypts the bytes and overwrites previewlist.txt in place, not through
            // a temp file.
            writeBytesTo(data, dir, "previewlist.txt");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends in list order, so the file keeps the order of magazineFiles. A new Gson is built for
     * each element.
     */
    private static void appendPreviewJson(List<MagazineFile> magazineFiles) {
        int N = magazineFiles.size();
        for (int i = 0; i < N; i++) {
            MagazineFile mz = magazineFiles.get(i);
            pendingPreviews.put(new Gson().toJson(mz));
        }
    }

    /**
     * Encrypts with AppUtils2.encryptBytes(data, true) and writes straight to the file, so a
     * failure can leave the file partly written. Returns false on any exception, including a
     * missing folder.
     */
    public static boolean writeBytesTo(byte[] data, File dir, String filename) {
        boolean success = true;
        File f = new File(dir, filename);
        try {
            FileOutputStream fos = new FileOutputStream(f);
            try {
                byte[] encryptedData = AppUtils2.encryptBytes(data, true);
                fos.write(encryptedData);
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * Clears the downloaded flag only when the file existed. The result of delete is not checked,
     * and context is not used.
     */
    public static void deleteChapterFile(ObAudioChapterData chapter, Context context) {
        File chapterFile = new File(chapter.getPath());
        if (chapterFile.exists()) {
            chapterFile.delete();
            chapter.setDownloaded(false);
        }
    }

    public static void deleteAudiobookFiles(ObAudioUserData audiobook) {
        // The id is turned into text by string concatenation. clearDirectory then removes the
        // folder itself as well as its contents.
        File dir = ContentFiles.getAudioDirectory(audiobook.getAudiobookId() + "");
        if (dir.exists()) {
            clearDirectory(dir);
        }
    }

    public static void deleteAudiobookFilesForUser(ObAudioUserData audiobook, Context context) {
        File dir;
        // When the current user id equals the app id, the ContentFiles audio folder is used;
        // otherwise the obaudio/<id> folder from getAudioDir is used.
        if (AppConfig.getInstance().getMeId().equals(AppConfig.getInstance().getAppId())) {
            dir = ContentFiles.getAudioDirectory(audiobook.getAudiobookId() + "");
        } else {
            dir = getAudioDir(AppConfig.getInstance().getAppDirectory(), audiobook);
        }
        if (dir.exists()) {
            clearDirectory(dir);
        }
    }

    public static File getAudioDir(File appDir, ObAudioUserData audiobook) {
        String audiobookCode = audiobook.getAudiobookId() + "";
        // Example: audiobook id 42 gives <appDir>/obaudio/42.
        return new File(appDir, "obaudio/" + audiobookCode);
    }

    // Empties the directory but keeps its cover image.
    private static void saveCover(File dir) {
        File old = new File(dir, "Cover.JPEG");
        try {
            File savedCover = null;
            if (old.exists()) {
                FileInputStream fis = new FileInputStream(old);

                // The cover is parked in <app dir>/temp/Cover.JPEG, outside dir, so it survives
                // clearDirectory. That parked copy is not removed afterwards.
                File temp = new File(AppConfig.getInstance().getAppDirectory(), "temp");
                if (!temp.exists()) {
                    temp.mkdir();
                }
                savedCover = new File(temp, "Cover.JPEG");
                FileOutputStream fos = new FileOutputStream(savedCover);
                copyStream(fis, fos);
                fis.close();
                fos.close();
                fos.flush();
            }

            // clearDirectory deletes dir itself, so dir is recreated with mkdir before the cover
            // is written back. This needs dir's parent folder to still exist.
            clearDirectory(dir);
            dir.mkdir();

            if (savedCover != null) {
                FileInputStream fis = new FileInputStream(savedCover);
                FileOutputStream fos = new FileOutputStream(old);

                copyStream(fis, fos);
                fis.close();
                fos.close();
                fos.flush();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes root itself along with its contents, depth-first, the same as deleteRecursively. A
     * plain file is simply deleted.
     */
    public static void clearDirectory(File root) {
        if (root.isDirectory()) {
            for (File child : root.listFiles()) {
                clearDirectory(child);
            }
        }
        root.delete();
    }
}
