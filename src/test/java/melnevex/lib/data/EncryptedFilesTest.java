/*
 * Writes byte arrays through AppUtils2.writeFileAtomic and reads them back with
 * AppUtils2.readFile. The checks are that the bytes on disk differ from the input, that the
 * boolean argument picks the key so a mismatched flag reads as null, and that a truncated file
 * also reads as null. ImageLoader must decode an encrypted PNG when given the
 * ENCRYPTED_FILE_SCHEME prefix. The last test saves a cached list through
 * IssueListLoader.saveCacheFile and reads it back from the user's cache folder with the true flag.
 */
package melnevex.lib.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import melnevex.lib.AppContext;
import melnevex.lib.AppUtils2;
import melnevex.lib.ImageCacheManager;
import melnevex.lib.loader.IssueListLoader;
import melnevex.lib.network.StorageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Files the app keeps are written encrypted, read back whole, and shown as images (enfile://). */
@RunWith(RobolectricTestRunner.class)
public class EncryptedFilesTest {

    @Test
    public void writesReadsAndShowsEncryptedFiles() throws Exception {
        File dir = new File(StorageManager.getRootDir(), "thumbnail");
        dir.mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 12 by 8 bitmap compressed to PNG gives real image bytes, and its width of 12 is
        // what the decoded image is checked against below.
        Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = new File(dir, "page_0.ob");
        AppUtils2.writeFileAtomic(file, png.toByteArray(), false);

        byte[] stored = Files.readAllBytes(file.toPath());
        // Only the first png.size() bytes of the file are compared, so the check still applies if
        // the stored file is longer than the input.
        assertFalse(Arrays.equals(png.toByteArray(), Arrays.copyOf(stored, png.size())));
        assertArrayEquals(png.toByteArray(), AppUtils2.readFile(file, false));

        // The scheme prefix in front of the file path sends the load through the encrypted-file
        // reader; a non-null bitmap 12 pixels wide shows the PNG came back intact.
        Bitmap shown = ImageLoader.getInstance().loadImageSync(ImageCacheManager.ENCRYPTED_FILE_SCHEME + file.getPath());
        assertNotNull(shown);
        assertEquals(12, shown.getWidth());
    }

    /** A file read with the other key, or cut short, reads as nothing (not as its encrypted bytes). */
    @Test
    public void wrongKeyOrDamagedFileReadsAsNothing() throws Exception {
        File file = new File(StorageManager.getRootDir(), "bookmark.ob");
        file.getParentFile().mkdirs();
        byte[] text = "3,12,40".getBytes("UTF-8");
        AppUtils2.writeFileAtomic(file, text, true);
        assertArrayEquals(text, AppUtils2.readFile(file, true));
        assertNull(AppUtils2.readFile(file, false));

        byte[] stored = Files.readAllBytes(file.toPath());
        // Dropping the last 3 bytes of the stored file is enough for it to read as null even with
        // the key it was written with.
        Files.write(file.toPath(), Arrays.copyOf(stored, stored.length - 3));
        assertNull(AppUtils2.readFile(file, true));
    }

    /** A list cached under a folder of the user's cache that is not there yet is saved into it. */
    @Test
    public void cacheFileIsSavedIntoANewFolder() throws Exception {
        byte[] text = "[\"M100-0001\"]".getBytes("UTF-8");
        // saveCacheFile is called on a loader built from null arguments. Its true result reports
        // the write, and the path checked below shows that folder "shelf" and name "issues" end up
        // at cache/shelf/issues.txt under the user key.
        assertTrue(new IssueListLoader(null, null, null, null).saveCacheFile("shelf", text, "issues"));
        File file = new File(StorageManager.getAppDir(), AppContext.getInstance().getUser().getUserKey() + "/cache/shelf/issues.txt");
        assertArrayEquals(text, AppUtils2.readFile(file, true));
    }
}
