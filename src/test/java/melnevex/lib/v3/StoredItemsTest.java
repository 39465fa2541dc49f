/*
 * Storage gives the abstract StorageManager do-nothing members, so its concrete helpers can be
 * called directly. Those helpers list issue folders, sum a folder's size, choose between full and
 * ready from free space, and remove an issue. The other tests call static helpers of BookFileUtils
 * and StorageUtils against the app's root directory, on Robolectric's file system and shadowed
 * StatFs.
 */
package melnevex.lib.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NullCipher;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import melnevex.lib.AppUtils2;
import melnevex.lib.format.FileFormat;
import melnevex.lib.ui.touch.PrepareListener;
import melnevex.lib.ui.touch.StorageUsageCallback;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.data.MagazineFile;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.data.item.ItemListener;
import melnevex.lib.v3.security.cipher.CipherProvider;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.StorageManager;
import melnevex.lib.v3.storage.StorageUtils;

/** Downloaded items: found and measured on the device, opened only with room to spare, deleted. */
@RunWith(RobolectricTestRunner.class)
public class StoredItemsTest {

    /** The storage manager's own work; the library-specific parts are not needed here. */
    static class Storage extends StorageManager {
        public List<ContentItem> getItems() { return null; }
        public long getTotalSize() { return 0; }
        public boolean isIssueAvailable(IssueInfo issue, FileFormat format) { return false; }
        public boolean isComplete(IssueInfo issue) { return false; }
        public void showMessage(String message) { }
        public void showProgress(boolean show, boolean updateStorage) { }
        public void calculateItemSizes(ItemListener listener) { }
        public void refresh() { }
        public void calculateSize(StorageUsageCallback callback) { }
        /**
         * Wraps the inherited listIssueFiles so the test can list issue folders under the content
         * directory.
         */
        List<String> issues() { return listIssueFiles("42"); }
    }

    @Test
    public void checksOpensAndDeletesDownloadedItems() throws Exception {
        // The storage state and app name are set before any content path below is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        melnevex.lib.network.StorageManager.configureAppName("ME_102");
        File pdf = new File(StorageManager.getContentDirectory(), "MAG-1/pdf");
        assertTrue(pdf.mkdirs());
        try (FileOutputStream out = new FileOutputStream(new File(pdf, "1.pdf"))) {
            // Writing 1500 zero bytes gives a known size for the measurement below.
            out.write(new byte[1500]);
        }
        Storage storage = new Storage();
        // Only the issue folder MAG-1 is listed, not its pdf subfolder or the file inside it.
        assertEquals(Arrays.asList("MAG-1"), storage.issues());
        // The size is summed through the nested pdf folder; it holds one 1500-byte file, so the
        // total is 1500.
        assertEquals(1500, storage.getDirectorySize(new File(StorageManager.getContentDirectory(), "MAG-1")));

        final List<String> answers = new ArrayList<>();
        PrepareListener listener = new PrepareListener() {
            public void onStorageReady() { answers.add("ready"); }
            public void onStorageFull() { answers.add("full"); }
        };
        File root = melnevex.lib.network.StorageManager.getRootDir();
        // registerStats takes total, free and available block counts. With 10 of 100000 blocks
        // free the first check answers full, and with 90000 free the second answers ready.
        ShadowStatFs.registerStats(root, 100000, 10, 10);
        // The answers are read without idling any looper, so each call must answer its listener
        // directly.
        storage.checkStorageAndOpen(null, listener);
        ShadowStatFs.registerStats(root, 100000, 90000, 90000);
        storage.checkStorageAndOpen(null, listener);
        assertEquals(Arrays.asList("full", "ready"), answers);

        // removeIssue is static and deletes the whole issue folder, so the listing afterwards is
        // empty.
        StorageManager.removeIssue("MAG-1");
        assertFalse(new File(StorageManager.getContentDirectory(), "MAG-1").exists());
        assertTrue(storage.issues().isEmpty());
    }

    /** A content file that is not there decrypts to an empty cache file, not a crash. */
    @Test
    public void missingContentFileDecryptsToEmptyCacheFile() {
        CipherProvider plain = new CipherProvider() {
            // NullCipher passes bytes through unchanged, so no key is needed here.
            public Cipher getDecryptCipher(boolean pref) { return new NullCipher(); }
            public Cipher getEncryptCipher(boolean pref) { return new NullCipher(); }
        };
        // The relative path names a file that does not exist.
        File out = BookFileUtils.decryptToCache(new File("missing.ob"), RuntimeEnvironment.getApplication(), plain, true);
        assertEquals(0, out.length());
    }

    /** Each issue's preview list holds that issue's pages only. */
    @Test
    public void previewListHoldsOnlyItsOwnIssue() throws Exception {
        File root = melnevex.lib.network.StorageManager.getRootDir();
        // Both issue folders under magazine M1 are created before anything is saved.
        assertTrue(BookFileUtils.getPreviewDir(root, "M1", "I1").mkdirs() && BookFileUtils.getPreviewDir(root, "M1", "I2").mkdirs());
        // Each issue gets a one-entry list; if the lists were shared or appended across issues,
        // I2's file would hold two entries.
        BookFileUtils.savePreviewList(root, Arrays.asList(new MagazineFile()), "M1", "I1");
        BookFileUtils.savePreviewList(root, Arrays.asList(new MagazineFile()), "M1", "I2");
        byte[] saved = AppUtils2.readFile(new File(BookFileUtils.getPreviewDir(root, "M1", "I2"), "previewlist.txt"), true);
        // The saved list is JSON with its entries under "d".
        assertEquals(1, new JSONObject(new String(saved, "UTF-8")).getJSONArray("d").length());
    }

    /** An interactive file stored for a page is found where the page widgets look for it. */
    @Test
    public void storedInteractiveFileIsFound() throws Exception {
        File issue = new File(melnevex.lib.network.StorageManager.getRootDir(), "M1-0001");
        assertTrue(issue.mkdirs());
        // Storing takes an extra argument that the lookup does not; hasInteractiveFile finds the
        // file from the issue folder and name alone.
        assertTrue(StorageUtils.getInteractiveFile(issue, "clip.mp4", 3).createNewFile());
        assertTrue(StorageUtils.hasInteractiveFile(issue, "clip.mp4"));
    }
}
