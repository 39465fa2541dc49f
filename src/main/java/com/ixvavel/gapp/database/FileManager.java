/*
 * Manages the app's on-device files: it picks a storage root on external or internal storage,
 * creates sub-directories, and writes, reads, downloads and deletes files. Content is protected in
 * three ways. The first XORs the whole stream with a repeating key from XorCipher.deviceKey. The
 * second XORs only the first 100000 bytes with a key from XorCipher.encodeValue. The third
 * encrypts with a password through FileUtils2, and decryptFile reads it back with AES256JNCryptor.
 * The writers go through openOutputStream, which creates parent folders and removes any old file.
 * Network reads go through openConnection, which limits HTTPS trust to one certificate from the
 * app assets.
 */
package com.ixvavel.gapp.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Response;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.concurrent.BackgroundExecutor;
import com.ixvavel.gapp.storage.AppPreferences;
import com.ixvavel.gapp.storage.XorCipher;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;
import com.ixvavel.gapp.model.Section;
import com.ixvavel.gapp.m.FileUtils2;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.m.ProgressCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Manage App specific files and folders
 */
public class FileManager {
    /**
     * Used for the package name, the internal files dir and the shared preferences; the static
     * helpers use AppContainer's context instead.
     */
    private Context context;

    private static final String logTag = Logger.makeLogTag(FileManager.class);

    public static final String brandItemsFileName = "brand_items.json";
    public static final String brandInfoFileName = "brand_info.json";

    /**
     * downloadFileWithProgress passes the fraction downloaded so far, a value from 0 to 1 rather
     * than 0 to 100.
     */
    public interface ProgressListener {
        void onProgress(float percentage);
    }

    public FileManager(Context context) {
        this.context = context;
    }

    /**
     * Get private app root
     *
     * @return Relative path to app folder
     */
    private String getExternalAppDir() {
        // A path relative to the external storage root, joined onto that root by getStorageDir.
        return "/Android/data/" + context.getPackageName() + "/files";
    }

    /**
     * Get storage directory (base directory)
     *
     * @return App directory Absolute path on SD-Card or internal storage
     */
    public String getStorageDir() {
        // Uses the external storage root when media is mounted, otherwise the internal files dir.
        // Because the result depends on the current mount state, files written under one root are
        // not seen under the other.
        String appDir;
        //check if there is a sd card
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + getExternalAppDir();
            File dir = new File(appDir);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        } else {
            appDir = context.getFilesDir().getAbsolutePath();
            File dir = new File(appDir);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }
        }
        return appDir;
    }

    /**
     * Get sub-directory manager
     *
     * @param reqDir Relative path to store root
     * @return Absolute path to sub-dir
     */
    public String getSubDir(String reqDir) {
        // Example: getSubDir("123") returns "<storage dir>/123" and creates that folder if it does
        // not exist. isLaneDownloaded uses this with a lane's isbn.
        String appDir = getStorageDir() + "/" + reqDir;

        File dir = new File(appDir);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return appDir;
    }

    /**
     * Clear the stored account data from the preferences and the in-memory stores
     */
    public void clearAccountData() {
        // commit writes the removals to disk synchronously before the in-memory stores are cleared
        // below.
        SharedPreferences.Editor editor = context.getSharedPreferences("ixvavel", Context.MODE_PRIVATE).edit();
        editor.remove("account_name");
        editor.remove("account_status");
        editor.remove("account_email");
        editor.remove("access_token");
        editor.remove("refresh_token");
        editor.remove("expired_time");
        editor.remove("purchased_lanes_ts");
        editor.remove("subscriptions_ts");
        editor.remove("memberships_ts");
        editor.remove("KEY_ACCOUNT_VERIFIED");
        editor.commit();

	    // Clears the cached account data held by the DataStore singleton, so in-memory state
	    // matches the emptied preferences.
	    DataStore.getInstance().resetPermissions();
        DataStore.getInstance().clearPurchasedLanes();
        DataStore.getInstance().clearSubscriptions();
        DataStore.getInstance().clearMemberships();

        DataStore.getInstance().clearBookmarks();
        DataStore.getInstance().clearCollections();
        DataStore.getInstance().clearRecords();

        //cancel all tasks
        AppContainer.getInstance().getServices().getExecutor().shutdown();

        //clear any last refresh timestamp
        AppPreferences.clearStoreLastRefresh();
        // Clears the stored wait timeout alongside the refresh timestamp reset on the line above.
        AppPreferences.clearStoreWaitTimeout();
    }

    /**
     * XORs the whole stream into destinationFile with bytes from XorCipher.deviceKey. Because the
     * operation is symmetric, xorReadFile with the same key recovers the input. Returns false,
     * deleting any partial file, if the file can't be opened or the copy fails.
     */
    public boolean xorStreamToFile(String key, String destinationFile, InputStream inputStream) {
        FileOutputStream fileOutputStream = FileManager.openOutputStream(destinationFile);
        if (fileOutputStream == null) {
            return false;
        } else {
            String decryptionKey = XorCipher.deviceKey(key);
            byte[] encBytes = decryptionKey.getBytes();


            byte[] readBuffer = new byte[2048];
            byte[] decryptedBytes = new byte[2048];

            try {
                int n = 0;
                int offset = 0;
                while ((n = inputStream.read(readBuffer)) >= 0) {
                    for (int i = 0; i < n; i++) {
                        // The key index runs from the start of the stream, not the start of the
                        // chunk, so chunk sizes don't change the output. Example: with a 10-byte
                        // key, the first byte of the second 2048-byte chunk uses encBytes[2048 %
                        // 10] = encBytes[8].
                        decryptedBytes[i] = (byte) (readBuffer[i] ^ encBytes[(i + offset) % encBytes.length]);
                    }
                    fileOutputStream.write(decryptedBytes, 0, n);

                    // Carries the stream position into the next chunk's key index.
                    offset += n;
                }

                inputStream.close();
                fileOutputStream.close();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                //in case of any exception, delete the file and return false
                IOUtils.closeQuietly(fileOutputStream);
                IOUtils.closeQuietly(inputStream);
                new File(destinationFile).delete();
                return false;
            }
        }
    }

    /**
     * The response stream is handed to xorStreamToFile, which closes it; a failure to connect or
     * to get the stream returns false.
     */
    public boolean xorDownloadToFile(String key, String destinationFile, URL url) {
        try {
            HttpURLConnection connection = openConnection(url);
            InputStream in = connection.getInputStream();

            return xorStreamToFile(key, destinationFile, in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean xorWriteString(String key, String fileName, String content) {
        // The string is encoded with the platform default charset, while xorReadFile decodes as
        // UTF-8.
        InputStream inputStream = new ByteArrayInputStream(content.getBytes());
        return xorStreamToFile(key, fileName, inputStream);
    }

    /**
     * The reverse of xorStreamToFile: it uses the same deviceKey bytes and position-based index,
     * and collects the result in memory. Returns null if the file can't be read.
     */
    public String xorReadFile(String key, String fileName) {
        File file = new File(fileName);
        long length = file.length();
        // Presized to the file length, since the XORed output is exactly as long as the input.
        ByteArrayOutputStream baos = new ByteArrayOutputStream((int) length);
        FileInputStream fin = null;
        try {
            String decryptionKey = XorCipher.deviceKey(key);
            byte[] encBytes = decryptionKey.getBytes();

            fin = new FileInputStream(fileName);

            byte[] readBuffer = new byte[2048];
            byte[] decryptedBytes = new byte[2048];

            int offset = 0;

            int n = 0;
            while ((n = fin.read(readBuffer)) >= 0) {
                for (int i = 0; i < n; i++) {
                    decryptedBytes[i] = (byte) (readBuffer[i] ^ encBytes[(i + offset) % encBytes.length]);
                }
                baos.write(decryptedBytes, 0, n);
                offset += n;
            }

            fin.close();
            baos.close();

            return baos.toString("utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(fin);
            return null;
        }
    }

    /**
     * Like xorStreamToFile, but the key comes from XorCipher.encodeValue and only the first
     * BYTES_TO_TRACK bytes are changed. The callback receives the running byte count after each
     * read, not a percentage.
     */
    public boolean xorStreamWithProgress(String key, String destinationFile, InputStream inputStream, ProgressCallback<Integer> progressCallback) {
        FileOutputStream fileOutputStream = FileManager.openOutputStream(destinationFile);
        if (fileOutputStream == null) {
            return false;
        } else {
            String decryptionKey = XorCipher.encodeValue(key);
            byte[] encBytes = decryptionKey.getBytes();

            byte[] readBuffer = new byte[2048];
            byte[] decryptedBytes = new byte[2048];

            // only the first bytes up to this count are XORed, the rest is copied as is
            int BYTES_TO_TRACK = 100000;

            try {
                int n = 0;
                int total = 0;
                while ((n = inputStream.read(readBuffer)) >= 0) {

                    // Three cases per chunk: entirely past the limit (copy raw), entirely before
                    // it (XOR all), or straddling it. Example with full 2048-byte reads: at total
                    // 98304, the straddling chunk XORs 1696 bytes and copies the remaining 352
                    // raw.
                    if (total >= BYTES_TO_TRACK) {
                        fileOutputStream.write(readBuffer, 0, n);
                    } else if (total + n <= BYTES_TO_TRACK) {
                        for (int i = 0; i < n; i++) {
                            decryptedBytes[i] = (byte) (readBuffer[i] ^ encBytes[(i + total) % encBytes.length]);
                        }
                        fileOutputStream.write(decryptedBytes, 0, n);
                    } else {
                        for (int i = 0; i < BYTES_TO_TRACK - total; i++) {
                            decryptedBytes[i] = (byte) (readBuffer[i] ^ encBytes[(i + total) % encBytes.length]);
                        }
                        fileOutputStream.write(decryptedBytes, 0, BYTES_TO_TRACK - total);
                        fileOutputStream.write(readBuffer, BYTES_TO_TRACK - total, total + n - BYTES_TO_TRACK);
                    }

	                // Counts every byte read, including raw ones, so the first branch takes over
	                // once 100000 is reached.
	                total += n;

	                if (progressCallback != null) {
		                progressCallback.onProgress(total);
	                }
                }

	            inputStream.close();
                fileOutputStream.close();

                return true;
            } catch (IOException e) {
                e.printStackTrace();
                //in case of any exception, delete the file and return false
                IOUtils.closeQuietly(fileOutputStream);
                IOUtils.closeQuietly(inputStream);
                new File(destinationFile).delete();
                return false;
            }
        }
    }

    /**
     * Downloads urlString and writes it encrypted with the password through FileUtils2; errors are
     * only printed, so the caller gets no signal of failure.
     */
    public void encryptStreamToFile(String urlString, String outputFileName, String password) {
        try {
            URL url = new URL(urlString);
            FileUtils2.writeEncrypted(FileManager.openConnection(url).getInputStream(), FileManager.openOutputStream(outputFileName), password);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two try blocks separate a failure to open the connection from a failure to get its
     * stream; both return false.
     */
    public boolean xorDownloadWithProgress(String key, String destinationFile, URL url, ProgressCallback<Integer> progressListener) {
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            return xorStreamWithProgress(key, destinationFile, connection.getInputStream(), progressListener);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * XOR the actual file with a private key,
     * If success, the result is written next to the original file with a ".tmp" suffix
     *
     * @param key        Key to use for XOR encryption
     * @param sourceFile Full path of the original file
     * @return Path of the newly created file
     */
    public String xorToTempFile(String key, String sourceFile) {
        //store decrypted file next to the source file
        String destination = sourceFile + ".tmp";

        FileOutputStream fileOutputStream = FileManager.openOutputStream(destination);
        if (fileOutputStream == null) {
            return null;
        } else {
            // only the first bytes up to this count are XORed, the rest is copied as is
            int BYTES_TO_TRACK = 100000;

            // The same key derivation as xorStreamWithProgress; using deviceKey here would not
            // reverse those files.
            String decryptionKey = XorCipher.encodeValue(key);
            byte[] encBytes = decryptionKey.getBytes();

            byte[] readBuffer = new byte[2048];
            byte[] decryptedBytes = new byte[2048];

            try {
                // This stream is closed only on success; the catch block deletes the output file
                // but does not close this input.
                FileInputStream fin = new FileInputStream(sourceFile);

                int n = 0;
                int total = 0;
                while ((n = fin.read(readBuffer)) >= 0) {
                    if (total >= BYTES_TO_TRACK) {
                        fileOutputStream.write(readBuffer, 0, n);
                    } else if (total + n <= BYTES_TO_TRACK) {
                        for (int i = 0; i < n; i++) {
                            decryptedBytes[i] = (byte) (readBuffer[i] ^ encBytes[(i + total) % encBytes.length]);
                        }
                        fileOutputStream.write(decryptedBytes, 0, n);
                    } else {
                        for (int i = 0; i < BYTES_TO_TRACK - total; i++) {
                            decryptedBytes[i] = (byte) (readBuffer[i] ^ encBytes[(i + total) % encBytes.length]);
                        }
                        fileOutputStream.write(decryptedBytes, 0, BYTES_TO_TRACK - total);
                        fileOutputStream.write(readBuffer, BYTES_TO_TRACK - total, total + n - BYTES_TO_TRACK);
                    }

                    total += n;
                }

                fin.close();
                fileOutputStream.close();

                return destination;
            } catch (IOException e) {
                e.printStackTrace();
                //in case of any exceptions, we remove the file then return null
                new File(destination).delete();
                return null;
            }
        }
    }

    public void saveSecure(String content, String filePath, String password) {
        Logger.info(logTag, "Save content securely: " + filePath);
        // The file is stored under an encoded form of its path, not filePath itself; decryptFile
        // applies the same encoding, so callers pass the plain path to both methods.
        String encodedFilePath = XorCipher.encodePathSegment(filePath);

        FileOutputStream fileOutputStream = FileManager.openOutputStream(encodedFilePath);

        FileUtils2.writeEncrypted(content, fileOutputStream, password);
    }

    /**
     * Decrypt content of a encoded file
     * Note: This is operation is slow, use with caution
     *
     * @param path path of the file before its path is encoded
     * @param password password used to decrypt the content
     * @return decrypted content, or null on failure
     */
    public String decryptFile(String path, String password) {
        try {
            path = XorCipher.encodePathSegment(path);
            // The 500 passed to the constructor is an iteration count for key derivation, which
            // keeps this decryption slow, as the note above warns. Any failure, including a wrong
            // password or a missing file, returns null.
            org.cryptonode.jncryptor.AES256JNCryptor encryptor = new org.cryptonode.jncryptor.AES256JNCryptor(500);

            byte[] bytes = encryptor.decryptData(FileUtils.readFileToByteArray(new File(path)), password.toCharArray());
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * decryptFile runs on an AsyncTask worker thread, and onPostExecute hands the result, possibly
     * null, to the callback on the main thread.
     */
    public void decryptFileAsync(String path, String password, final Response.Listener<String> callback) {

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return decryptInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                deliverResult(result);
            }

            protected String decryptInBackground(Void... voids) {
                return decryptFile(path, password);
            }

            protected void deliverResult(String result) {
                callback.onResponse(result);
            }

        }.execute();
    }

    public void decryptFileOnExecutor(final String path, final String password, final Response.Listener<String> callback) {
        // A new single-thread executor is made for each call. shutdown is called right after
        // submit.
        BackgroundExecutor executor = new BackgroundExecutor(1, 1, 1, TimeUnit.SECONDS);

        executor.submit(new Runnable() {
            public void run() {
                final String content = decryptFile(path, password);

                // Posts to the main looper so the callback runs on the UI thread, as it does in
                // decryptFileAsync.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        callback.onResponse(content);
                    }
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Sets localDir from the isbn on first use, which also creates that folder, then loads
     * index.json. Sections are checked in order: plain ones at their raw path, others at the
     * encoded path. The count stops at the first missing file. Returns false if the index can't be
     * loaded. An index with no sections returns true, since 0 equals 0.
     */
    public boolean isLaneDownloaded(Lane individualLane) {
        if (individualLane.localDir == null) {
            individualLane.localDir = getSubDir(individualLane.isbn);
        }

        LaneIndex laneIndexResponse = LaneIndex.load(individualLane.localDir + "/index.json");
        if (laneIndexResponse != null) {
            int foundData = 0;
            for (Section section : laneIndexResponse.sections) {
                if (section.isPlain()) {
                    File file = new File(individualLane.localDir + "/" + section.fileName);
                    if (file.exists()) {
                        foundData++;
                    } else {
                        break;
                    }
                } else {
                    String encPath = XorCipher.encodePathSegment(individualLane.localDir + "/" + section.fileName);

                    File file = new File(encPath);
                    if (file.exists()) {
                        foundData++;
                    } else {
                        break;
                    }
                }
            }

            Logger.info(logTag, "isLaneDownloaded, i: " + foundData + "- lane size: " + laneIndexResponse.sections.size());
            // Example: with three sections where the second file is missing, foundData stops at 1
            // and 1 != 3 gives false.
            return (foundData == laneIndexResponse.sections.size());
        }

        return false;
    }

    /**
     * Considers only sections whose access is "public"; other sections are skipped without
     * breaking the loop. Example: public(present), private(missing), public(present) gives
     * freeCount 2 and foundData 2, so the result is true.
     */
    public boolean isFreeLaneDownloaded(Lane individualLane) {
        if (individualLane.localDir == null) {
            individualLane.localDir = getSubDir(individualLane.isbn);
        }

        LaneIndex laneIndexResponse = LaneIndex.load(individualLane.localDir + "/index.json");
        if (laneIndexResponse != null) {
            int foundData = 0, freeCount = 0, sectionCount = laneIndexResponse.getSectionCount();
            for (int j = 0; j < sectionCount; j++) {
                if (laneIndexResponse.sections.get(j).access.equals("public")) {
                    freeCount++;
                }
                if (laneIndexResponse.sections.get(j).isPlain() && laneIndexResponse.sections.get(j).access.equals("public")) {
                    File file = new File(individualLane.localDir + "/" + laneIndexResponse.sections.get(j).fileName);
                    if (file.exists()) {
                        foundData++;
                    } else {
                        // When the loop breaks here, this section was already counted in freeCount
                        // but not in foundData, so the result is false. Public sections after it
                        // are not counted at all.
                        break;
                    }
                } else if (!laneIndexResponse.sections.get(j).isPlain() && laneIndexResponse.sections.get(j).access.equals("public")) {
                    String encPath = XorCipher.encodePathSegment(individualLane.localDir + "/" + laneIndexResponse.sections.get(j).fileName);
                    File file = new File(encPath);
                    if (file.exists()) {
                        foundData++;
                    } else {
                        break;
                    }
                }
            }
            Logger.info(logTag, "isLaneDownloaded free, i: " + foundData + "- lane free size: " + freeCount);
            return (foundData == freeCount);
        }

        return false;
    }

    /**
     * Returns a new list, empty for null or empty input, keeping the input order. Each kept lane
     * may have its localDir filled in as a side effect.
     */
    public List<Lane> filterDownloadedLanes(List<Lane> lanes) {
        List<Lane> downloadLanes = new ArrayList<>();
        if (lanes == null || lanes.size() == 0) {
            return downloadLanes;
        }

        for (Lane lane : lanes) {
            if (isLaneDownloaded(lane)) {
                downloadLanes.add(lane);
            }
        }

        return downloadLanes;
    }

    public List<Lane> filterFreeDownloadedLanes(List<Lane> lanes) {
        List<Lane> downloadLanes = new ArrayList<>();
        if (lanes == null || lanes.size() == 0) {
            return downloadLanes;
        }

        for (Lane lane : lanes) {
            if (isFreeLaneDownloaded(lane)) {
                downloadLanes.add(lane);
            }
        }

        return downloadLanes;
    }

    /**
     * Any protocol other than exactly "http" is treated as HTTPS, and the cast fails for other
     * schemes. The http branch sets GET and input-only mode explicitly; the https branch keeps the
     * connection defaults.
     */
    static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection;
        if (url.getProtocol().equals("http")) {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setDoOutput(false);
        } else {
            connection = (HttpsURLConnection) url.openConnection();
            //use custom trust store
            ((HttpsURLConnection) connection).setSSLSocketFactory(FileManager.createSslContext().getSocketFactory());
        }
        return connection;
    }

    /**
     * Loads an X.509 certificate from the app assets, places it as the only entry in a new empty
     * KeyStore, and builds a TLS context from a TrustManagerFactory over that store. Any exception
     * is logged and null is returned.
     */
    static SSLContext createSslContext() {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = AppContainer.getInstance().getContext().getAssets().open("cloudfront.net.crt");
            Certificate ca;
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } finally {
                caInput.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null initialises an empty store, which must happen before
            // setCertificateEntry can be called.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            return context;
        } catch (Exception e) {
            Logger.error(logTag, "Can't create ssl socket factory", e);
            return null;
        }
    }

    /**
     * Creates any missing parent folders and deletes an existing file, so the caller always starts
     * from an empty file. Returns null if the stream can't be opened.
     */
    public static FileOutputStream openOutputStream(String filename){
        File fileNameParent = new File(filename).getParentFile();
        boolean parentDirectoryTree = (fileNameParent.exists() && fileNameParent.isDirectory());
        if (!parentDirectoryTree) {
            fileNameParent.mkdirs();
        }
        if(new File(filename).isFile())
            new File(filename).delete();

        FileOutputStream fileOutputStream = null;
        try {
             fileOutputStream = new FileOutputStream(filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return fileOutputStream;
    }

    public static boolean writeString(String filename, String filecontent){
        boolean success = true;
        FileOutputStream fileOutputStream = FileManager.openOutputStream(filename);
        if(fileOutputStream != null){
            try {
                IOUtils.write(filecontent, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                //exception, delete the file
                e.printStackTrace();
                success = false;
                IOUtils.closeQuietly(fileOutputStream);
                new File(filename).delete();
            }
        }else{
            success = false;
        }
        return success;
    }

    /**
     * Lines are joined with "\n" and no trailing newline is added. Example: "a\r\nb\n" is returned
     * as "a\nb". Returns null if the file is missing or unreadable.
     */
    public static String readFile(String filename){
        try {
            FileInputStream fileInputStream = new FileInputStream(filename);
            // The constructor either returns a stream or throws, so the block always runs once the
            // open succeeds.
            if (fileInputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder ();
                String line;
                String separator = "";
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(separator).append(line);
                    separator = "\n";
                }
                fileInputStream.close();
                return stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e(logTag,"File not found: " + e.toString());
        } catch (IOException e) {
            Log.e(logTag,"Can not read file: " + e.toString());
        }

        return null;
    }

    /**
     * Copies the whole stream and closes only the output stream; the caller still owns
     * inputStream. On failure the partial file is deleted.
     */
    public static boolean writeStream(String filepath, InputStream inputStream) {
        boolean success = true;
        FileOutputStream fileOutputStream = FileManager.openOutputStream(filepath);
        if(fileOutputStream != null){
            try {
                IOUtils.copy(inputStream, fileOutputStream);
                fileOutputStream.close();
            } catch (IOException e) {
                //exception, delete the file
                e.printStackTrace();
                success = false;
                IOUtils.closeQuietly(fileOutputStream);
                new File(filepath).delete();
            }
        }else{
            success = false;
        }
        return success;
    }

    /**
     * Writes the string's bytes in the default charset, replacing any existing file through
     * openOutputStream.
     */
    public static boolean writeFakeImage(String destination, String content){
        boolean success = true;
        try {
            FileOutputStream fileOutputStream = FileManager.openOutputStream(destination);
            Logger.info(logTag, "saveFakeImage " + content);
            fileOutputStream.write(content.getBytes());
            fileOutputStream.flush();
            fileOutputStream.close();
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    public static boolean deleteFile(String filePath) {
        boolean success = true;
        try {
            // Treats a file that is already absent as a success, so deleting a missing path
            // returns true.
            success = new File(filePath).delete() || !new File(filePath).exists();
        }catch (Exception e){
            Log.e("tag",e.getMessage());
            success = false;
        }
        return success;
    }


    public static boolean downloadFileWithProgress (String filename, String urlString, ProgressListener progressListener){
        boolean success = true;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(urlString);
            HttpURLConnection connection = FileManager.openConnection(url);
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lengthOfFile = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(connection.getInputStream());
            output = FileManager.openOutputStream(filename);
            if (output == null) {
                throw new FileNotFoundException(filename);
            }

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                // Example: 512 of 2048 bytes gives 0.25; the value is reported after every
                // 1024-byte read.
                float percentage = total * 1.0f / lengthOfFile;
                output.write(data, 0, count);
                if(progressListener != null) progressListener.onProgress(percentage);
            }

            //close streams
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(input);
            success = false;
        }
        return success;
    }

    /**
     * writeStream does the copy and the deleting on failure, while the finally block closes the
     * network stream that writeStream leaves open.
     */
    public static boolean downloadFileFromUrl(String filename, URL url) {
        boolean success = true;
        try {
            HttpURLConnection connection = FileManager.openConnection(url);
            InputStream in = connection.getInputStream();
            try {
                success = writeStream(filename, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }
}
