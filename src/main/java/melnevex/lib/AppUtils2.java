/*
 * Static helpers used across the app. They cover AES/CBC encryption of downloaded content and
 * covers with one of two derived keys, file and directory handling for issues, storage and
 * screen-size bookkeeping, bitmap decoding and color filters, and Android share flows.
 * getDefaultKey and getSignKey fill two static key arrays lazily, and newEncryptor, newDecryptor
 * and newDecryptCipher all read them, so the writer and the reader of a file must pass the same
 * magazineKey flag. writeFile and writeFileAtomicMaybeEncrypted write to a temp file beside the
 * target and rename it into place, while readFileBytes, openFileInputStream and decryptText return
 * null instead of throwing. shareToApp keeps its last dialog in a static field so that the
 * dialog's click handlers can dismiss it.
 */
package melnevex.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.astuetz.PagerSlidingTabStrip;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.data.MagazineInfo;
import melnevex.lib.data.MagazineIssueInfo;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.data.type.URLItemType;
import melnevex.lib.format.FileFormat;
import melnevex.lib.AppContext;
import melnevex.lib.loader.BookApi;
import AppLog.Logger;
import melnevex.lib.loader.RequestTask;
import melnevex.lib.download.listener.DownloadListener;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.ui.chooser.DialogHelper;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.model.response.ItemResponse;
import melnevex.lib.v3.security.digest.KeyDigest;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.BookFileUtils;

import org.bouncycastle.crypto.params.KeyParameter;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils2 {

    private static final int TIMEOUT = 2000;

	/**
	 * Key derived from the base text, the storage label and the user id. getSignKey fills it once,
	 * initSignKey rebuilds it, and every cipher built with magazineKey true uses it.
	 */
	private static byte[] deviceKey;
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_ALTERNATE = 1;
    /**
     * Extension names, compared with the upper-cased text after a file name's last dot in
     * hasDownloadedFile and getDownloadFile.
     */
    public static final String FORMAT_JPG = "JPG";
    public static final String FORMAT_PDF = "PDF";
    public static final String FORMAT_MP4 = "MP4";
    public static final String FORMAT_MP3 = "MP3";
    public static final String FORMAT_MOV = "MOV";
    public static final String FORMAT_AVI = "AVI";
    public static final String FORMAT_PNG = "PNG";
	
	/**
	 * Each of these replaces a media file's extension on disk: the path builders append it right
	 * after the dot, so clip.png is stored as clip.obpn.
	 */
	public static final String JPG_FILE_PREFIX = "objp";
	public static final String PNG_FILE_PREFIX = "obpn";
	public static final String MP4_FILE_PREFIX = "ob4";
	public static final String MP3_FILE_PREFIX = "ob3";
	public static final String MOV_FILE_PREFIX = "obmo";
	public static final String AVI_FILE_PREFIX = "obav";
    public static final String PLATFORM_SUFFIX = "_android";
    /**
     * Subdirectory names under an issue directory, so media ends up in interactive/video,
     * interactive/sound or interactive/img.
     */
    public static final String INTERACTIVE_DIR = "interactive";
    public static final String VIDEO_DIR = "video";
    public static final String SOUND_DIR = "sound";
    public static final String IMAGE_DIR = "img";
    /**
     * Holds the last dialog built by shareToApp so that its click handlers, which are created
     * before the assignment, can dismiss it when clicked; each Facebook or LINE share replaces it.
     */
    private static AppCompatDialog shareDialog;

	/**
	 * HashUtils decodes this text into the base of both keys; DEFAULT_SIGN_KEY is used instead
	 * only when decoding throws.
	 */
	private static final String ENCODED_KEY = "b2JyZXNvdXJjZQ==";
	private static final String DEFAULT_SIGN_KEY = "YOUR_SIGN_KEY";
	/**
	 * Cached key for magazineKey false; it stays null until getDefaultKey has built it
	 * successfully once.
	 */
	private static byte[] defaultKey;

	/**
	 * Read all bytes from inputstream
	 * @param is input
	 * @return entire content
     */
	public static byte[] readAllBytes(InputStream is) throws IOException {
		// No listener, so there are no progress callbacks and no onComplete call.
		return readWithProgress(is, null);
	}

	/**
	 * Reads the stream to its end into memory, 1000 bytes at a time, so the whole content must fit
	 * in memory. onProgress receives the running total, not the chunk size: after reads of 1000
	 * and 400 bytes it gets 1000, then 1400. The loop ends at the first read that returns 0 or
	 * less, and the stream is left open for the caller to close.
	 */
	public static byte[] readWithProgress(InputStream is, DownloadListener listener) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		int bytesRead;
		// Both branches read in the same way; only the listener branch reports progress and calls
		// onComplete.
		if (listener == null) {
			while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0)
				content.write(buffer, 0, bytesRead);
		} else {
			while ((bytesRead = is.read(buffer, 0, buffer.length)) > 0) {
				content.write(buffer, 0, bytesRead);
				listener.onProgress(content.size());
			}
			listener.onComplete();
		}
		// The buffer variable is reused to hold the finished result.
		buffer = content.toByteArray();
		content.close();
		return buffer;
	}

	/**
	 * Copy stream and encrypt
	 * @param dest destination file
     * @param source input stream to encrypt
     * @param listener callback
     * @param magazineKey boolean, true to use devicekey, false to use default key
     */
	public static void copyStreamWithProgress(FileOutputStream dest, InputStream source, DownloadListener listener, boolean magazineKey) throws IOException {
		// Always encrypts; only the choice of key is passed through.
		copyStreamMaybeEncrypted(dest, source, listener, true, magazineKey);
	}

	/**
	 * Copies source into dest, through a cipher stream when encrypted is true, and closes both
	 * streams on every path, so callers must not use them afterwards. Progress totals count the
	 * plaintext bytes read, not the padded bytes written: when each read fills the buffer, a
	 * 2048-byte source reports 1024, then 2048.
	 */
	public static void copyStreamMaybeEncrypted(FileOutputStream dest, InputStream source, DownloadListener listener, boolean encrypted, boolean magazineKey) throws IOException {
		byte[] buffer = new byte[1024];
		try {
		if (encrypted) {
			int bytesRead;
			org.bouncycastle.crypto.io.CipherOutputStream cos = new org.bouncycastle.crypto.io.CipherOutputStream(dest, newEncryptor(magazineKey));
			if (listener != null) {
				int total = 0;
				while ((bytesRead = source.read(buffer)) > 0) {
					cos.write(buffer, 0, bytesRead);
					total += bytesRead;
					listener.onProgress(total);
				}
			} else {
				while ((bytesRead = source.read(buffer)) > 0)
					cos.write(buffer, 0, bytesRead);
			}
			// Closing the cipher stream runs doFinal, which writes the last padded block. It must
			// close before dest, or the file would end without that block and could not be
			// decrypted.
			cos.close();
			dest.close();
			source.close();
		} else {
			int bytesRead;
			if (listener != null) {
				int readCount = 0;
				while ((bytesRead = source.read(buffer)) > 0) {
					dest.write(buffer, 0, bytesRead);
					readCount += bytesRead;
					listener.onProgress(readCount);
				}
			} else {
				while ((bytesRead = source.read(buffer)) > 0)
					dest.write(buffer, 0, bytesRead);
			}
			dest.close();
			source.close();
		}
		} finally {
			// The second closes do no harm. They cover the case where a read or write threw before
			// the explicit closes.
			IOUtils.closeQuietly(dest);
			IOUtils.closeQuietly(source);
		}
		// Reached only when no exception escaped the copy, so a failed copy never reports
		// completion.
		if (listener != null)
			listener.onComplete();
	}

	/**
	 * Builds the default key from the decoded text and caches it. If buildKey throws, defaultKey
	 * stays null, this call returns null and the next call tries again.
	 */
	public static byte[] getDefaultKey() {
		if (defaultKey == null) {
			String keytxt = "";
			try {
				// Both catch arms fall back to DEFAULT_SIGN_KEY, so key building is attempted even
				// when decoding fails.
				keytxt = new String(HashUtils.decode(ENCODED_KEY), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				keytxt = DEFAULT_SIGN_KEY;
			} catch (IOException e) {
				e.printStackTrace();
				keytxt = DEFAULT_SIGN_KEY;
			}
			try {
				// A failure here is only printed, and the caller receives null.
				defaultKey = buildKey(keytxt);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return defaultKey;
	}
	
	/**
	 * Builds the user key on first use and then keeps returning the cached copy; a later change of
	 * user or storage label is not picked up until initSignKey runs again.
	 */
	public static byte[] getSignKey() {
		if (deviceKey == null) {
			initSignKey();
		}
		return deviceKey;
	}
	
	/**
	 * Initialize device key
	 */
	public static void initSignKey() {
		String keytxt;
		try {
			keytxt = new String(HashUtils.decode(ENCODED_KEY), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			keytxt = DEFAULT_SIGN_KEY;
		} catch (IOException e) {
			e.printStackTrace();
			keytxt = DEFAULT_SIGN_KEY;
		}
		// The key text is the decoded base, then StorageManager.storageLabel, then the current
		// user id. Files written with magazineKey true therefore decrypt correctly only while the
		// same label and user are in place.
		keytxt = keytxt + StorageManager.storageLabel + AppContext.getInstance().getUser().getUserId();
		
		try {
			// On failure deviceKey keeps its previous value, which may be null.
			deviceKey = buildKey(keytxt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the text bytes in the platform default charset and asks KeyDigest for a 16-byte
	 * digest, which the cipher builders use as the AES key.
	 */
	private static byte[] buildKey(String keytxt) throws Exception {
		byte[] val = keytxt.getBytes();
		return KeyDigest.digest(val, 16);
	}
	
	/**
	 * Encrypts in one pass. When encrypting with PKCS7 padding, getOutputSize is exact and always
	 * a whole number of 16-byte blocks: 20 bytes give 32, and 32 bytes give 48 because a full
	 * block of padding is added.
	 */
	public static byte[] encryptBytes(byte[] data, boolean magazineKey) throws Exception {
		org.bouncycastle.crypto.BufferedBlockCipher encryptor = newEncryptor(magazineKey);
		byte[] out = new byte[encryptor.getOutputSize(data.length)];
		int offset = encryptor.processBytes(data, 0, data.length, out, 0);
		offset += encryptor.doFinal(out, offset);
		return out;
	}
	
	/**
	 * Builds a fresh cipher per call because a BufferedBlockCipher keeps block and chaining state.
	 * It is initialised with a bare key, so CBC starts from a zero block, the same zero IV that
	 * newDecryptCipher passes explicitly, and files from either path decrypt with the other.
	 */
	public static org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher newEncryptor(boolean magazineKey) {
		org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher encryptor = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(new org.bouncycastle.crypto.engines.AESEngine()), new org.bouncycastle.crypto.paddings.PKCS7Padding());
		byte[] key;
		if (magazineKey)
			key = getSignKey();
		else
			key = getDefaultKey();
		encryptor.init(true, new KeyParameter(key));
		return encryptor;
	}
	
	/**
	 * Mirrors newEncryptor with init(false). The magazineKey flag must match the one used when the
	 * data was written, or doFinal usually fails on the padding.
	 */
	public static org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher newDecryptor(boolean magazineKey) {
		org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher decryptor = new org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher(new org.bouncycastle.crypto.modes.CBCBlockCipher(new org.bouncycastle.crypto.engines.AESEngine()), new org.bouncycastle.crypto.paddings.PKCS7Padding());
		byte[] key;
		if (magazineKey)
			key = getSignKey();
		else
			key = getDefaultKey();
		decryptor.init(false, new KeyParameter(key));
		return decryptor;
	}
	
	/**
	 * newDecryptor's decryption (AES, CBC with a zero IV, PKCS#7 padding) for javax.crypto.CipherInputStream,
	 * which, unlike Bouncy Castle's stream, does not throw when it is closed before its end (epublib does so).
	 */
	public static javax.crypto.Cipher newDecryptCipher(boolean magazineKey) throws java.security.GeneralSecurityException {
		// Builds a new Cipher per call because a Cipher holds state and each CipherInputStream
		// needs its own. For AES the JCE name PKCS5Padding gives the same 16-byte-block padding as
		// PKCS7Padding.
		javax.crypto.Cipher decryptor = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
		decryptor.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(magazineKey ? getSignKey() : getDefaultKey(), "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
		return decryptor;
	}
	
	/**
	 * When decrypting, getOutputSize is only an upper bound, because the padding length is known
	 * only after doFinal. len counts the real plaintext, and the copy trims obuf to it: 32 bytes
	 * of ciphertext holding 20 bytes of data give an obuf of 32 and a len of 20.
	 */
	public static byte[] decryptBytes(byte[] data, boolean magazineKey) throws Exception {
		org.bouncycastle.crypto.BufferedBlockCipher decryptor = newDecryptor(magazineKey);
		byte[] obuf = new byte[decryptor.getOutputSize(data.length)];
		int len = decryptor.processBytes(data, 0, data.length, obuf, 0);
		len += decryptor.doFinal(obuf, len);
		byte[] ret = new byte[len];
		System.arraycopy(obuf, 0, ret, 0, len);
		return ret;
	}
	
	/**
	 * Write byte array to the specified file, with encryption first.
	 * File will be written atomically using a temp file.
	 * @param file target file
     * @param data input to write
     * @param magazineKey boolean, true to use magazine key, false to use default key
     * @return true on success false otherwise
     */
	public static boolean writeFileAtomic(File file, byte[] data, boolean magazineKey) {
		return writeFileAtomicMaybeEncrypted(file, data, true, magazineKey);
	}
	
	/**
	 * Writes data to a temp file in the same directory and then renames it onto file, so the
	 * target is replaced in one step instead of being written piece by piece. The result is true
	 * only when renameTo succeeds. A write failure or a missing parent directory returns false,
	 * and the temp file can then remain.
	 */
	public static boolean writeFileAtomicMaybeEncrypted(File file, byte[] data, boolean encrypted, boolean magazineKey) {
		// The temp file takes the target's name plus TEMP_SUFFIX in the same directory, so
		// renameTo stays within one directory.
		File tempFile = new File(file.getParent(), file.getName() + TEMP_SUFFIX);
		boolean success = false;
		try {
			FileOutputStream fos = new FileOutputStream(tempFile);
			if (encrypted) {
				OutputStream os = new org.bouncycastle.crypto.io.CipherOutputStream(fos, newEncryptor(magazineKey));
				try {
					os.write(data);
					os.flush();
					os.close();
					// The rename follows the close of the cipher stream, so the renamed file
					// already holds its final padded block.
					success = tempFile.renameTo(file);
				} catch (IOException e) {
					e.printStackTrace();
					IOUtils.closeQuietly(fos);
					return success;
				} catch (Exception e) {
					e.printStackTrace();
					IOUtils.closeQuietly(fos);
					return success;
				}
			} else {
				try {
					fos.write(data);
					success = tempFile.renameTo(file);
				} catch (IOException e) {
					e.printStackTrace();
					IOUtils.closeQuietly(fos);
					return success;
				}
			}
			
			try {
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Write byte array to the specified file, no encryption.
	 * File will be written atomically using a temp file.
	 * @param file target file
     * @param data input to write
     * @return true on success false otherwise
     */
	public static boolean writeFile(File file, byte[] data) {
		// Uses the same temp-file-and-rename pattern without encryption, and returns false on any
		// IOException, including a missing parent directory.
		boolean success = false;
		try {
			File tempFile = tempFileOf(file);
			FileOutputStream fos = new FileOutputStream(tempFile);
			fos.write(data);
			fos.flush();
			fos.close();
			success = tempFile.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * Same naming as the inline temp file in writeFileAtomicMaybeEncrypted, so both writers use
	 * one temp name per target.
	 */
	private static File tempFileOf(File file) {
		return new File(file.getParent(), file.getName() + TEMP_SUFFIX);
	}

	/**
	 * Always decrypts; returns null when the file is missing or the key does not fit it.
	 */
	public static byte[] readFile(File obFile, boolean magazineKey) {
		return readFileBytes(obFile, false, magazineKey);
	}
	
	/**
	 * The flag is named unencrypted, so false means decrypt. Any failure, from opening the file to
	 * checking the padding, gives null instead of an exception, so callers must check for null.
	 */
	public static byte[] readFileBytes(File entryFile, boolean unencrypted, boolean magazineKey) {
		byte[] content = null;
		FileInputStream fis = null;
		try {
		fis = new FileInputStream(entryFile);
		content = readAllBytes(fis);
		fis.close();

		// Decryption runs on the fully read bytes, and a padding failure thrown by decryptBytes
		// becomes null in the catch.
		if (!unencrypted) {
			content = decryptBytes(content, magazineKey);
			fis.close();
		}
		} catch (Exception e) {
			e.printStackTrace();
			IOUtils.closeQuietly(fis);
			content = null;
		}
		return content;
	}

	public static InputStream openFileStream(File entryFile, boolean magazineKey) {
		return openFileInputStream(entryFile, false, magazineKey);
	}

	/**
	 * Returns an open stream that the caller must close; it decrypts as it is read when
	 * unencrypted is false. Returns null when the file cannot be opened or the cipher cannot be
	 * built.
	 */
	public static InputStream openFileInputStream(File entryFile, boolean unencrypted, boolean magazineKey) {
		try {
		InputStream is = new FileInputStream(entryFile);
		if (!unencrypted)
			is = new javax.crypto.CipherInputStream(is, newDecryptCipher(magazineKey));
		return is;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Path of the app cache directory, taken from the first context passed to copyToCache and
	 * reused for all later calls.
	 */
	private static String cacheDirPath;
	/**
	 * Decrypt a file into the cache directory.
	 * @param obFile Target file
     * @param context context
     * @return the file in the cache directory
     */
	public static File copyToCache(File obFile, Context context, boolean magazineKey) {
		// Filled once, so later calls use their context only to open nothing here.
		if (cacheDirPath == null) {
			// Get path to cache
			File cacheDir = context.getCacheDir();
			cacheDirPath = cacheDir.getPath();
		}
		
		// The copy keeps the source's name, so a second call for the same name overwrites the
		// earlier copy.
		File cachedFile = new File(cacheDirPath, obFile.getName());
		InputStream is = openFileStream(obFile, magazineKey);
		
		FileOutputStream fos = null;
		try {
			// The output file is created even when openFileStream returned null, so a file that
			// cannot be decrypted leaves an empty file at the returned path.
			fos = new FileOutputStream(cachedFile);
			if (is != null)
				IOUtils.copy(is, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(fos);
			IOUtils.closeQuietly(is);
		}
		return cachedFile;
	}

	/**
	 * Get magazine directory
     */
	public static File getIssueDirectory(IssueInfo info, int invertionMode) {
		return ContentFiles.getIssueDirectory(info);
	}

	@Deprecated
	public static File getIssueDirectory(MagazineIssueInfo info, int invertionMode) {
		return ContentFiles.getIssueDirectory(info.getMagazineIssueCode());
	}
	/**
	 * Check if file is downloaded or not; the mode is ignored
	 * @param directory magazine path
     * @param fileName filename
     * @return boolean
     */
	public static boolean hasDownloadedFile(File directory, String fileName, int invertMode) {
		return hasDownloadedFile(directory, fileName);
	}

	/**
	 * Maps a media file name to its stored path and reports whether that file exists. Example:
	 * clip.mp4 gives splitIndex 5, type MP4 and name "clip.", so it checks
	 * interactive/video/clip.ob4. The type test ignores case, and any other extension returns
	 * false.
	 */
	public static boolean hasDownloadedFile(File directory, String fileName) {
		// Creates directory/interactive even though this only checks. mkdir builds one level, so
		// directory itself must already exist.
		File magIntractiveDir = new File(directory, INTERACTIVE_DIR);
		if(!magIntractiveDir.exists()){
			magIntractiveDir.mkdir();
		}
		
		// With no dot, lastIndexOf gives -1, so splitIndex is 0, type is the whole name
		// upper-cased and name is empty: a bare "mp3" maps to sound/ob3.
		int splitIndex = fileName.lastIndexOf('.') + 1;
		String type = fileName.substring(splitIndex).toUpperCase();
		String name = fileName.substring(0, splitIndex);
		if (type.equals(FORMAT_AVI)) {
			name += AVI_FILE_PREFIX;
			File magavi = new File(magIntractiveDir, VIDEO_DIR);
			File media = new File(magavi, name);
			
			if(media.exists()) {
				return true;
			}
		}else if(type.equals(FORMAT_JPG)){
			name += JPG_FILE_PREFIX;
			File magjpg = new File(magIntractiveDir, IMAGE_DIR);
			File media = new File(magjpg, name);
			
			if(media.exists()) {
				return true;
			}
		}else if(type.equals(FORMAT_PNG)){
			name += PNG_FILE_PREFIX;
			File magpng = new File(magIntractiveDir, IMAGE_DIR);
			File media = new File(magpng, name);
			
			if(media.exists()) {
				return true;
			}
		}else if(type.equals(FORMAT_MP4)){
			name += MP4_FILE_PREFIX;
			File magmp4 = new File(magIntractiveDir, VIDEO_DIR);
			File media = new File(magmp4, name);
			
			if(media.exists()) {
				return true;
			}
		}else if(type.equals(FORMAT_MOV)){
			name += MOV_FILE_PREFIX;
			File magmo = new File(magIntractiveDir, VIDEO_DIR);
			File media = new File(magmo, name);
			
			if(media.exists()) {
				return true;
			}
		}else if(type.equals(FORMAT_MP3)){
			name += MP3_FILE_PREFIX;
			File magmp3 = new File(magIntractiveDir, SOUND_DIR);
			File media = new File(magmp3, name);
			
			if(media.exists()) {
				return true;
			}
		}  
		
		return false;
	}

	/**
	 * Same as getDownloadFile(File, String); the mode is ignored.
	 * @param directory
	 * @param fileName
     * @param invertedMode
     * @return
     */

	public static File getDownloadFile(File directory, String fileName, int invertedMode){
		return getDownloadFile(directory, fileName);
	}

    /**
     * Get file from interactive directory, will create directory if not exists
     * @param directory directory for the magazine/ newspaper
     * @param fileName name of the file
     * @return File
     */
	public static File getDownloadFile(File directory, String fileName) {
		File magIntractiveDir = new File(directory, INTERACTIVE_DIR);
		
		if(!magIntractiveDir.exists()){
			magIntractiveDir.mkdir();
		}
		
		// Splits the name the same way as hasDownloadedFile, so the two methods agree on the path
		// for every name.
		int splitIndex = fileName.lastIndexOf('.') + 1;
		String type = fileName.substring(splitIndex).toUpperCase();
		String name = fileName.substring(0, splitIndex);
		// Unknown extensions fall through to the interactive directory itself, so for them the
		// caller receives a directory, not a file.
		File output = magIntractiveDir;
		 
		if (type.equals(FORMAT_AVI)) {
			File magavi = new File(magIntractiveDir, VIDEO_DIR);
			// Each branch creates its media subfolder before building the path, so the returned
			// file's parent exists for writing.
			if(!magavi.exists()){
				magavi.mkdir();
			}
			name += AVI_FILE_PREFIX;
			output = new File(magavi, name);
		}else if(type.equals(FORMAT_JPG)){
			File magjpg = new File(magIntractiveDir, IMAGE_DIR);
			if(!magjpg.exists()){
				magjpg.mkdir();
			}
			name += JPG_FILE_PREFIX;
			output = new File(magjpg, name);
		}else if(type.equals(FORMAT_PNG)){
			File magpng = new File(magIntractiveDir, IMAGE_DIR);
			if(!magpng.exists()){
				magpng.mkdir();
			}
			name += PNG_FILE_PREFIX;
			output = new File(magpng, name);
		}else if(type.equals(FORMAT_MP4)){
			File magmp4 = new File(magIntractiveDir, VIDEO_DIR);
			if(!magmp4.exists()){
				magmp4.mkdir();
			}
			name += MP4_FILE_PREFIX;
			output = new File(magmp4, name);
		}else if(type.equals(FORMAT_MOV)){
			File magmo = new File(magIntractiveDir, VIDEO_DIR);
			if(!magmo.exists()){
				magmo.mkdir();
			}
			name += MOV_FILE_PREFIX;
			output = new File(magmo, name);
		}else if(type.equals(FORMAT_MP3)){
			File magmp3 = new File(magIntractiveDir, SOUND_DIR);
			if(!magmp3.exists()){
				magmp3.mkdir();
			}
			name += MP3_FILE_PREFIX;
			output = new File(magmp3, name);
		}

		return output;
	}
    
    /**
     * Delete the cover file of an issue
     * @param issueInfo
     * @param invertionMode ignored
     * @return true if the cover was deleted
     */
       
    public static boolean deleteCover(MagazineIssueInfo issueInfo, int invertionMode){
        // A null issue and a missing cover both give false; otherwise the result is what
        // File.delete reports.
        if(issueInfo!=null){
        	  boolean result = false;
        	  File file = getCoverFile(issueInfo, invertionMode);
              if (file.exists()) {
                  result = file.delete();
              }
              return result;
        }
        return false; 
    }
	/**
	 * Get path to cover file
	 * @param info magazine/newspaper
     * @return a computed path
     */
	public static File getCoverFile(MagazineIssueInfo info, int invertionMode) {
		// Bitmap.CompressFormat.JPEG prints as its constant name, so the file is Cover.JPEG, the
		// name recreateDirKeepingCover keeps when it empties a folder.
		File magazineDirectory = ContentFiles.getIssueDirectory(info.getMagazineIssueCode());
		return new File(magazineDirectory, "Cover." + Bitmap.CompressFormat.JPEG);
	}
	
	/**
	 * Scale to a new width or height, calculating the other side from the aspect ratio
	 * @param sourceWidth pixel count for source width
	 * @param sourceHeight pixel count for source height
	 * @param targetWidth new width in pixels
	 * @param targetHeight new height in pixels
	 * @param keepingAspectRatio true to use the target width, false to use the target height
	 * @return new size
	 */
	public static int[] calcScaledSize(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean keepingAspectRatio) {
		int[] sz = new int[2];
		// Integer arithmetic truncates: 1200x800 with a targetWidth of 600 gives 600 by
		// 600*800/1200 = 400, and with the flag false and a targetHeight of 500 it gives
		// 500*1200/800 = 750 by 500. A zero source side throws ArithmeticException.
		if (keepingAspectRatio) {
			sz[0] = targetWidth;
			sz[1] = sz[0] * sourceHeight / sourceWidth;
		} else {
			sz[1] = targetHeight;
			sz[0] = sz[1] * sourceWidth / sourceHeight;
		}
		return sz;
	}
	
	/**
	 * Takes the width path of calcScaledSize: 1000x1500 scaled to a width of 400 gives 400 by 600.
	 */
	public static int[] scaleByWidth(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight, boolean mode) {
		int[] sz = new int[2];
		sz[0] = targetWidth;
		sz[1] = sz[0] * sourceHeight / sourceWidth;
		return sz;
	}
	
	public static boolean isAspectWider(int width, int height, int deviceWidth, int deviceHeight) {
		// Compares aspect ratios by cross-multiplying instead of dividing: a 1600x900 image
		// against a 1080x1920 screen gives 1600*1920 = 3072000, which is more than 900*1080 =
		// 972000, so the image is wider.
		return width * deviceHeight > height * deviceWidth;
	}
	
	
	
	
	/**
	 * Validate code
	 * @param code
	 * @return isValidCode
	 */
	
	public static boolean isValidCode(String code){
		// True only for a string of at least 10 characters whose first character is 0:
		// "0123456789" passes, while "123456789" and null do not.
		if (code != null && code.length() >= 10) {
			if(code.subSequence(0, 1).equals("0"))
				return true;
			else 
				return false;
		} else
			return false;
		
	 }
	 
	public static boolean isMobileDataConnected(Context context)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives false, as does Wi-Fi or any network type other than mobile.
		return networkInfo == null ? false : networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		
	}

	@SuppressWarnings("deprecation")
	public static double getTotalStorageGb(String path) {
		StatFs iStat = new StatFs(path);
		// The block size and count are ints. Their product is formed as a long so it cannot
		// overflow, then integer-divided to whole MiB before the final division. Example:
		// 4096-byte blocks times 2000000 blocks is 8192000000 bytes, which truncates to 7812 MiB
		// and returns 7.62890625.
		int iBlockSize = iStat.getBlockSize();
		int iTotalBlocks = iStat.getBlockCount();

		// get total size of storage in Gb
		long iTotalSize = ((long) iTotalBlocks * iBlockSize) / 1048576;
		return (double) iTotalSize / 1024;
	}

	@SuppressWarnings("deprecation")
	public static String getAvailableSize(String path, Context context) {
		StatFs iStat = new StatFs(path);
		long iBlockSize = iStat.getBlockSize();
		long iAvailableBlocks = iStat.getAvailableBlocks();
		// Multiplies as long so large volumes do not overflow; Formatter turns the byte count into
		// a localized size string.
		return Formatter.formatFileSize(context, iAvailableBlocks * iBlockSize);
	}

	@SuppressWarnings("deprecation")
	public static String getTotalSize(String path, Context context) {
		StatFs iStat = new StatFs(path);
		long iBlockSize = iStat.getBlockSize();
		long iTotalBlocks = iStat.getBlockCount();


		return Formatter.formatFileSize(context, iTotalBlocks * iBlockSize);
	}
	/**
	 * Builds one label per directory, in input order: the primary-storage string for the external
	 * storage directory and the secondary one for all others, each followed by the free space and
	 * the total in the form free/(total).
	 */
	static public String[] buildStorageLabels(String[] dirs, Context context) {
		String[] labels = new String[dirs.length];
		for (int i = 0; i < dirs.length; i ++) {
			String dir = dirs[i];
			DecimalFormat twoDForm = new DecimalFormat("%#.##");
			// The paths are compared as exact strings, so any other spelling of the primary
			// storage path gets the secondary label.
			if (dir.equals(Environment.getExternalStorageDirectory().getPath()))
				labels[i] = context.getString(AppResources.StringIds.primary_storage) + " " + getAvailableSize(dir, context) + "/(" + getTotalSize(dir, context) + ")";
			else
				labels[i] = context.getString(AppResources.StringIds.secondary_storage) + " " + getAvailableSize(dir, context) + "/(" + getTotalSize(dir, context) + ")";
		}
		return labels;
	}
	
	static public boolean saveScreenConfig() {
		// Saves the four screen sizes held by StorageManager as plain JSON in config.txt under the
		// root directory. deleteRecursively skips paths that contain config.txt, so deleting
		// issues leaves this file in place.
		File configFile = new File(StorageManager.getRootDir(), "config.txt");
		
		JSONObject jsonConfig = new JSONObject();
		try {
			jsonConfig.put("verti_screen_width", StorageManager.portraitWidth);
			jsonConfig.put("verti_screen_height", StorageManager.portraitHeight);
			jsonConfig.put("hori_screen_width", StorageManager.landscapeWidth);
			jsonConfig.put("hori_screen_height", StorageManager.landscapeHeight);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		
		// Written unencrypted so that loadScreenConfig can read it with unencrypted true; the keys
		// written here must match the ones read there.
		return writeFileAtomicMaybeEncrypted(configFile, jsonConfig.toString().getBytes(), false, false);
	} 
	
	static public boolean loadScreenConfig(File configFile) {
		// Reads without decryption. A missing key or malformed JSON deletes the file and returns
		// false, so a bad file is not read a second time.
		byte[] data = readFileBytes(configFile, true, false);
		String text = new String(data);
			try {
				JSONObject jsonConfig = new JSONObject(text);
				StorageManager.landscapeWidth = jsonConfig.getInt("hori_screen_width");
				StorageManager.landscapeHeight = jsonConfig.getInt("hori_screen_height");
				StorageManager.portraitWidth = jsonConfig.getInt("verti_screen_width");
				StorageManager.portraitHeight = jsonConfig.getInt("verti_screen_height");
			} catch (JSONException e) {
				configFile.delete();
				e.printStackTrace();
				return false;
			}
		return true;
	}
	
	/**
	 * Decrypts through a TextCipher built from magazineKey and given securityText; any failure is
	 * printed, and null is returned.
	 */
	static public String decryptText(String message, String magazineKey, String securityText){
		TextCipher decrypt = new TextCipher(magazineKey);
		decrypt.setSecurityText(securityText);
		String ret = null;
		try {
			ret = decrypt.decrypt(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Get epub content file
	 */
	public static File getIssueCacheFile(IssueInfo info) {
		return ContentFiles.getEpubDirectory(info.getIssueCode());
	}

	/**
	 * Result callback for fetchRemoteData; each request reaches one of these two methods.
	 */
	public interface RequestCallback {
		void onSuccess(ItemResponse result);
		void onFailure(com.octo.android.robospice.persistence.exception.SpiceException error);
	}

	/**
	 * Builds the item-URL task for the event id from the given client and sets the callback before
	 * starting the task with the context.
	 */
	public static void executeRequest(Context context, String eventId, URLItemType type, melnevex.lib.loader.RequestCallback<String> callback, BookApi client) {
		RequestTask<String> task = client.getItemUrl(type, eventId);
		task.setCallback(callback);
		task.start(context);
	}

	private static long BYTES_PER_MEGABYTE = 1000000L;
	private static DecimalFormat MB_FORMAT = new DecimalFormat("#.#");

	public static void fetchRemoteData(Context context, String itemId, int type, final RequestCallback callback) {
		// Creates and starts a new SpiceManager for each call. Each listener method calls
		// shouldStop before passing the result on, so every request stops its own manager once it
		// is answered.
		final com.octo.android.robospice.SpiceManager spiceManager = new com.octo.android.robospice.SpiceManager(JacksonSpringAndroidSpiceService.class);
		spiceManager.start(context);
		com.octo.android.robospice.request.listener.RequestListener listener = new com.octo.android.robospice.request.listener.RequestListener() {
			@Override
			public void onRequestSuccess(Object result) {
				spiceManager.shouldStop();
				callback.onSuccess((ItemResponse) result);
			}

			@Override
			public void onRequestFailure(com.octo.android.robospice.persistence.exception.SpiceException error) {
				spiceManager.shouldStop();
				callback.onFailure(error);
			}
		};
		// The item URL request yields an ItemResponse, which the cast in onRequestSuccess expects.
		spiceManager.execute(AppContext.getInstance().getBookApi().getItemUrlRequest(type, itemId), listener);
	}

	public static void shareText(Context context, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser title is the fixed string passed here, not a string resource.
		context.startActivity(Intent.createChooser(intent, "Your Chooser Title"));
	}

	public static void shareImage(Activity activity, Uri imageUri) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, imageUri);
		// Uses request code 14, the same code shareToApp uses, so onActivityResult sees one code
		// for every image share.
		activity.startActivityForResult(Intent.createChooser(intent, "Choose Application"), 14);
	}

	/**
	 * Return mb formatted string
	 * @param size
     * @return
     */
	public static final String formatMegabytes(long size) {
		// Divides by 1048576 and keeps one decimal place: 5767168 bytes gives "5.5 Mb".
		return MB_FORMAT.format(size / 1048576.0) + " Mb";
	}

	/**
	 * True when the device is not rooted and its CPU info names an Intel Atom
	 */
	public static boolean isIntelAtomCpu() {
		// Any exception, from the root check or from reading, leaves the result false. Only the
		// capitalised and lower-case spellings are matched.
		boolean status = false;
		try {
			// The CPU check runs only when RootShell reports root as unavailable; on a rooted
			// device the method returns false without reading cpuinfo.
			if (!com.stericson.RootShell.RootShell.isRootAvailable()) {
				String content = readCpuInfo();
				
				boolean manufacturerIsIntel = content.contains("Intel") || content.contains("intel");
				boolean hardwareIsAtom = content.contains("Atom") || content.contains("atom");
				
				status = manufacturerIsIntel && hardwareIsAtom;
			}
		} catch (Exception ex) {
		}
		return status;
	}

	/**
	 * Returns /proc/cpuinfo with a newline after each line, or an empty string when the file is
	 * missing. A read error keeps whatever was read before it.
	 */
	public static String readCpuInfo() {
		StringBuffer sb = new StringBuffer();
		if (new File("/proc/cpuinfo").exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
				String aLine;
				while ((aLine = br.readLine()) != null) {
					sb.append(aLine + "\n");
				}
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	public static String getDeviceAgent() {
		// Names the device by the storage label, the same value that goes into the user key.
		return "deva/" + StorageManager.storageLabel;
	}

	/** The id the analytics know the signed-in user by (the device's when nobody is signed in). */
	public static String getCurrentUserId() {
		return UserManager.getInstance().getUserPath();
	}

	/** The id the analytics know a device by when nobody is signed in. */
	public static String getDefaultUserId() {
		return getDeviceAgent();
	}
	
	public static String getMeAgent() {
		// Walks session, user, permissions and app versions with no null checks, so it must run
		// only once a signed-in session exists.
		return "me/" + UserManager.getInstance().getSession().getUser().getPermissions().getAppVersions().getMeVersion();
	}
	
	public static String getMainAgent() {
		// Same chain as getMeAgent, reading the main version instead.
		return "bookhub/" + UserManager.getInstance().getSession().getUser().getPermissions().getAppVersions().getMainVersion();
	}

	public static ColorMatrixColorFilter createGrayscaleFilter() {
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0);

		final ColorMatrix matrixA = new ColorMatrix();
		// tint the gray toward sepia by lowering green and blue
		matrixA.setScale(1f, .95f, .82f, 1.0f);
		// setConcat(matrixA, matrix) applies the saturation matrix first and the scale second, so
		// color is removed and then tinted: a mid gray of 200 ends as red 200, green 190 and blue
		// 164.
		matrix.setConcat(matrixA, matrix);

		return new ColorMatrixColorFilter(matrix);
	}

	public static ColorMatrixColorFilter createInvertFilter() {
		ColorMatrix matrix = new ColorMatrix();
		// Each color row maps a channel c to A minus c with no offset, so an opaque pixel with red
		// 30 becomes 225. The last row sets alpha to R+G+B+A clamped to 255, so opaque pixels stay
		// opaque and fully transparent black stays transparent.
		matrix.set(new float[] {
                -1, 0, 0, 1, 0,
                0, -1, 0, 1, 0,
                0, 0, -1, 1, 0,
                1, 1, 1, 1, 0
        });
		return new ColorMatrixColorFilter(matrix);
	}

	public static String loadEtag(String url, String defaultValue) {
		// defaultValue stands in for the stored JSON map when the pref is absent, not for the
		// result. The result is the entry for url in the map that AppPrefs.jsonToMap parses.
		String storedHashmapString = AppUtils2.getStringPref("hashmap_etag", defaultValue);
		return (String) AppPrefs.jsonToMap(storedHashmapString).get(url);
	}
	
	public static String getStringPref(String key, String def) {
    	// Reads the application preferences through AppConfig's context, so callers need no
    	// context of their own.
    	return AppPrefs.getApplicationPrefs(AppConfig.getInstance().getAppContext()).getString(key, def);
    }
    
    public static void putStringPref(String key, String value) {
    	// apply writes in the background, so getStringPref sees the value at once even if it
    	// reaches disk later.
    	AppPrefs.getApplicationPrefs(AppConfig.getInstance().getAppContext()).edit().putString(key, value).apply();
    }
    
	/**
	 * Sets accessibility descriptions on the tab titles only when the list has one entry per page.
	 * It reaches the titles through the strip's first child, cast to a LinearLayout, and any
	 * exception, such as a missing adapter, stops it silently.
	 */
	public static void setTabDescriptions(ViewPager pager, ArrayList<String> desciptions, PagerSlidingTabStrip tab) {
    	try {
    		int count = pager.getAdapter().getCount();
        	if (desciptions.size() == count) {
        		for (int i = 0; i < count; i ++) {
        			// The tab view at index i of that layout gets description i, matched by
        			// position alone.
        			final TextView tv = (TextView) ((LinearLayout)tab.getChildAt(0)).getChildAt(i).findViewById(AppResources.Id.tab_title);
        			if (tv != null) {
        				tv.setContentDescription(desciptions.get(i));
        			}
        		}
        	}
    	} catch (Exception e) {
    		
    	}
    	
    }
    
    /**
     * Maps a type with equals, testing the types in a fixed order; a null type throws
     * NullPointerException, and any type not listed gives "unknown".
     */
    public static String contentTypeName(ContentType type) {
    	if(type.equals(ContentType.MAGAZINE)) 
    		return "magazine";
    	else if(type.equals(ContentType.NEWSPAPER)) 
    		return "newspaper";
    	else if(type.equals(ContentType.BOOK)) 
        	return "book";
        else if(type.equals(ContentType.DISNEYBOOK)) 
        	return "disney";
    	else if(type.equals(ContentType.AUDIO)) 
        	return "audio";
        else if(type.equals(ContentType.COMIC)) 
        	return "comic";
    	else if(type.equals(ContentType.NOVEL)) 
        	return "novel";
        else if(type.equals(ContentType.WRITER)) 
        	return "writer";
        else if(type.equals(ContentType.SKILLLANE)) 
        	return "video";
    	else
    		return "unknown";
    }
    
    /**
     * Gives the same names as the enum overload, matched through getIntValue so that stored
     * numeric codes map the same way; codes outside the list give "unknown".
     */
    public static String contentTypeName(int typeCode) {
    	if(typeCode == ContentType.MAGAZINE.getIntValue()) 
    		return "magazine";
    	else if(typeCode == ContentType.NEWSPAPER.getIntValue()) 
    		return "newspaper";
    	else if(typeCode == ContentType.BOOK.getIntValue()) 
        	return "book";
        else if(typeCode == ContentType.DISNEYBOOK.getIntValue()) 
        	return "disney";
    	else if(typeCode == ContentType.AUDIO.getIntValue()) 
        	return "audio";
        else if(typeCode == ContentType.COMIC.getIntValue()) 
        	return "comic";
    	else if(typeCode == ContentType.NOVEL.getIntValue()) 
        	return "novel";
        else if(typeCode == ContentType.WRITER.getIntValue()) 
        	return "writer";
        else if(typeCode == ContentType.SKILLLANE.getIntValue()) 
        	return "video";
    	else
    		return "unknown";
    }
    
    public static void migrateToken(Context context) {
    	// Moves a legacy token file into AppPrefs: it parses the file into a UserSession, saves
    	// that session's JSON and only then deletes the file, so a parse failure leaves the file
    	// for the next call.
    	File tokenFile = new File(context.getFilesDir(),"token.ob");
        if(tokenFile.exists()) {
        	byte[] data = BookFileUtils.readBytes(tokenFile);
        	try {
				JSONObject jsonObj = new JSONObject(new String(data));
				UserSession userSession = new UserSession(jsonObj);
				AppPrefs.saveObToken(context, userSession.toJson().toString());
				tokenFile.delete();
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }

	private static final String LANG_THAI = "th";
	private static final String LANG_ENGLISH = "en";

	/**
	 * Mode values for shareToApp; mode 3 has no constant and shares to matching apps other than
	 * the three named services.
	 */
	public static final int SHARE_FACEBOOK = 0;
	public static final int SHARE_TWITTER = 1;
	public static final int SHARE_LINE = 2;
	/**
	 * Added to a target's name to form the temp file used by the atomic writers.
	 */
	private static final String TEMP_SUFFIX = ".obtemp";
	private static int SEQUENCE = 1;
	/**
	 * Package checked with isPackageInstalled and passed to openPlayStore for the Facebook share
	 * path.
	 */
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

	/**
	 * Magazine type 0 or issue type 2 go under magazine/ and all others under books/: head H1 with
	 * issue I9 gives root/magazine/H1/I9.
	 */
	public static File getIssueDirectory(MagazineIssueInfo issue) {
		if ((issue.getMagazineType() == 0) || issue.getMagazineIssueType() == 2) {
			return new File(StorageManager.getRootDir(),"magazine/" + issue.getHeadCode() + "/" + issue.getMagazineIssueCode());
		} else {
			return new File(StorageManager.getRootDir(),"books/" + issue.getHeadCode() + "/" + issue.getMagazineIssueCode());
		}
	}

	/**
	 * Makes the same choice as getIssueDirectory, but under the given root and in the obmagazines
	 * and obbooks folders, so deleteIssue can target both the current and the previous root.
	 */
	private static File getIssueDirectoryIn(File root, MagazineIssueInfo issue) {
		if ((issue.getMagazineType() == 0) || issue.getMagazineIssueType() == 2) {
			return new File(root, "obmagazines/" + issue.getHeadCode() + "/" + issue.getMagazineIssueCode());
		} else {
			return new File(root, "obbooks/" + issue.getHeadCode() + "/" + issue.getMagazineIssueCode());
		}
	}

	public static void copyDirectoryContents(File source, File target) {
		// Returns quietly for a null source, a non-directory or a source that cannot be listed.
		// target must already exist, since only subdirectories are created here.
		if ((source == null) || (!source.isDirectory()) || (source.listFiles() == null)) {
			return;
		}

		for (File f : source.listFiles()) {
			File dest = new File(target, f.getName());
			if (f.isDirectory()) {
				dest.mkdirs();
				copyDirectoryContents(f, dest);
			} else {
				// A failed file copy is printed and skipped, so the copy carries on with the
				// remaining entries and no error reaches the caller.
				try {
					copyFile(f, dest);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Deletes depth-first. Because File.delete fails on a non-empty directory, any directory that
	 * still holds a skipped entry stays, and so do its parents.
	 */
	public static void deleteRecursively(File file) {
		if (file == null || file == null) {
			return;
		}
		if (file.isDirectory()) {
			if (file.listFiles() == null){
				return;
			}else{
				for (File child : file.listFiles()) {
					// contains tests the whole path text, so any child whose path includes
					// config.txt anywhere is kept, not only a file with exactly that name.
					if(!child.toString().contains("config.txt")){
						deleteRecursively(child);	
					}
				}
			}
		}
		file.delete();
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		// Reads until -1 and leaves both streams open for the caller.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Opens src before the try, so a missing source throws before dst is created; after that, both
	 * streams are closed on every path.
	 */
	private static void copyFile(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			copyStream(in, out);
			in.close();
			out.close();
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
	}

	public static void writeLog(String filename, String message) {
		writeLogFile(filename, message, false);
	}

	public static void writeLogFile(String filename, String message, boolean overwrite) {
		// Appends the message and a line break to filename.txt at the external storage root;
		// overwrite deletes the file first so that the log starts empty.
		final File file = new File(Environment.getExternalStorageDirectory(), filename + ".txt");
		if (overwrite)
			file.delete();
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// write the content in a file
		try {
			// The FileWriter opens in append mode, so repeated calls add lines instead of
			// replacing them.
			BufferedWriter bWriter = new BufferedWriter(new FileWriter(file, true));
			bWriter.append(message);
			bWriter.newLine();
			bWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show quick toast message
	 * @param context activity or application context
	 * @param message to display
     */
	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Compare the required memory with the native heap's allocated size
	 * @param context activity or application context
	 * @param memRequired bytes required
     * @return true if more than the allocated native heap is required, false otherwise
     */
	public static boolean isLowOnMemory(Context context, long memRequired) {
		return isLowOnMemory(context, memRequired, true);
	}

	/**
	 * Compare the required memory with the native heap's allocated size
	 * @param context activity or application context
     * @param memRequired bytes required
     * @param showMessage boolean true to show warning message
     * @return true if more than the allocated native heap is required, false otherwise
     */
	public static boolean isLowOnMemory(Context context, long memRequired, boolean showMessage) {
		// Example: 24000000 bytes required against 16000000 allocated returns true and, when
		// showMessage is true, shows the not-enough-memory toast.
		if (memRequired > Debug.getNativeHeapAllocatedSize()) {
			if (showMessage)
				showToast(context, AppResources.StringIds.not_enough_memory);
			return true;
		}
		return false;
	}

	/**
	 * Decodes with sampling turned on.
	 */
	public static Bitmap decodeScaledBitmap(Context context, String filename, int maxWidth, int maxHeight) {
		return decodeScaledBitmap(context, filename, maxWidth, maxHeight, false);
	}

	/**
	 * Decode bitmap from file with sampling options
	 * @param context activity or application context
	 * @param filename path to image file
     * @param maxWidth max width
     * @param maxHeight max height
     * @param noResize true to decode without sampling
     */
	public static Bitmap decodeScaledBitmap(Context context, String filename, int maxWidth, int maxHeight, boolean noResize) {
		// Sample size used when the full-size decode needs more than the native heap's allocated
		// size, cutting each side to one eighth.
		final int MAX_MEMORY_LIMIT = 8;
		BitmapFactory.Options objBitmapOptions = null;
		int sampleSize = 1;
		if (!noResize) {
			objBitmapOptions = new BitmapFactory.Options();
			// Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
			objBitmapOptions.inJustDecodeBounds = true;
			objBitmapOptions.inScaled = true;
			BitmapFactory.decodeFile(filename, objBitmapOptions);
			int srcWidth = objBitmapOptions.outWidth;
			int srcHeight = objBitmapOptions.outHeight;
			// Integer ratios where the smaller one wins, so neither side falls below its limit:
			// 4000x3000 into 1000x1000 gives min(4, 3) = 3. A source smaller than the limit gives
			// 0, which the decoder treats as 1, and a zero maxWidth or maxHeight throws
			// ArithmeticException.
			sampleSize = Math.min(srcWidth / maxWidth, srcHeight / maxHeight);
			// width * height * 2 is the RGB_565 size in bytes, matching inPreferredConfig below.
			// When isLowOnMemory returns true, decoding drops to 1/8 per side.
			if (isLowOnMemory(context, srcWidth * srcHeight * 2))
				sampleSize = MAX_MEMORY_LIMIT;
		}
		// Uses a fresh Options object so the bounds-only flag from the first pass does not carry
		// into the real decode.
		objBitmapOptions = new BitmapFactory.Options();
		// On the noResize path this stays 1, so the file decodes at full size.
		objBitmapOptions.inSampleSize = sampleSize;
		objBitmapOptions.inScaled = false;
		objBitmapOptions.inPurgeable = true;
		// RGB_565 uses 2 bytes per pixel and has no alpha channel.
		objBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(filename, objBitmapOptions);
	}

	public static boolean fileExists(String path) {
		// A null path gives false instead of reaching the File constructor.
		if (path == null)
			return false;
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Encrypt byte data with the default key and write it to the cover file
	 * @param magazineInfo
	 * @param data
     * @param invertMode ignored
     * @return boolean
     */
	public static boolean saveCover(MagazineIssueInfo magazineInfo, byte[] data, int invertMode) {
		// Writes directly to the cover file, without a temp file, and returns true only after both
		// streams have closed; any error returns false.
		File file = getCoverFile(magazineInfo, invertMode);
		if (!file.exists()) {
			// mkdirs creates the whole chain of issue directories when needed.
			file.getParentFile().mkdirs();
		}
		FileOutputStream fileOut;
		try {
			fileOut = new FileOutputStream(file);
			// Uses the default key, so covers decrypt with magazineKey false whoever the user is.
			org.bouncycastle.crypto.io.CipherOutputStream out = new org.bouncycastle.crypto.io.CipherOutputStream(fileOut, newEncryptor(false));
			try {
				// save chunk to file
				out.write(data);
				out.close();
				fileOut.close();
				return true;
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Encrypt byte data into the magazine's cover file, copy it into the latest issue's directory
	 * and set both cover paths
	 * @param magazineInfo
	 * @param data
     * @return boolean
     */
	public static boolean saveMagazineCover(MagazineInfo magazineInfo, byte[] data) {
		// Layout: root/obmagazines/<magazine code>/Cover.JPEG, plus a copy in the folder named
		// after the latest issue's code.
		File magazineFolder = new File(StorageManager.getRootDir(), "obmagazines");

		if (!magazineFolder.isDirectory() && !magazineFolder.exists())
			magazineFolder.mkdir();

		File magazineCodeDir = new File(magazineFolder, magazineInfo.getMagazineCode());

		if (!magazineCodeDir.isDirectory() || !magazineCodeDir.exists())
			magazineCodeDir.mkdir();

		File magazineCoverFile = new File(magazineCodeDir, "Cover." + Bitmap.CompressFormat.JPEG);

		// getLastedMagazineIssueInfo must return an issue here, since its code names the issue
		// folder.
		File magazineIssueDir =  new File(magazineCodeDir, magazineInfo.getLastedMagazineIssueInfo().getMagazineIssueCode());

		if (!magazineIssueDir.exists() && !magazineIssueDir.isDirectory())
			magazineIssueDir.mkdir();

		File magazineIssueCoverFile = new File(magazineIssueDir, "Cover." + Bitmap.CompressFormat.JPEG);

		FileOutputStream fileOut;
		try {
			fileOut = new FileOutputStream(magazineCoverFile);
			org.bouncycastle.crypto.io.CipherOutputStream out = new org.bouncycastle.crypto.io.CipherOutputStream(fileOut, newEncryptor(false));
			try {
				// save chunk to file
				out.write(data);
				out.close();
				fileOut.close();
				// The copy is made after both closes, so it includes the final padded block and is
				// encrypted the same way.
				copyFile(magazineCoverFile, magazineIssueCoverFile);
				magazineInfo.setCoverPath(magazineCoverFile.getPath());
				// Both objects get the magazine-level path, not the path of the issue copy.
				magazineInfo.getLastedMagazineIssueInfo().setCoverPath(magazineCoverFile.getPath());
				return true;
			} catch (IOException e1) {
				e1.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Get SHA-256 hash of data, encoded as a string
	 * @param data input
     * @return result
     */
	public static String sha256(String data) {
		// Returns an empty string when SHA-256 or UTF-8 is unavailable; otherwise HashUtils.encode
		// turns the 32-byte digest into text.
		String hash = "";
		try {
			byte[] shaData;
			shaData = MessageDigest.getInstance("SHA-256").digest(data.getBytes("UTF-8"));
			hash = HashUtils.encode(shaData);
		} catch (NoSuchAlgorithmException e) {
			// should never happen
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return hash;
	}

    /**
     * Builds the dialog without showing it. The list shows the share_options strings, and a click
     * is routed by comparing the clicked text with two string resources: the text option calls
     * onWeb, the image option calls onApp, and any other entry does nothing. An empty message
     * hides the title view.
     */
    private static AppCompatDialog createShareDialog(Context context, String message, final View.OnClickListener onWeb, final View.OnClickListener onApp) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(AppResources.Layout2.dialog_share, null);
        TextView tvTitle = (TextView) view.findViewById(AppResources.Id.share_title);
        ListView listView = (ListView) view.findViewById(AppResources.Id.share_list);
        listView.setDivider(null);
        listView.setDividerHeight(0);
        final String[] items = context.getResources().getStringArray(AppResources.ArrayIds.share_options);

        listView.setAdapter(new ArrayAdapter<String>(context, AppResources.Layout2.item_share_option, android.R.id.text1, items));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Because matching uses the displayed text, share_options must contain exactly the
                // share_option_text and share_option_image strings for either callback to fire.
                if (items[position].equals(context.getString(AppResources.StringIds.share_option_text))) {
                    if (onWeb != null)
                        onWeb.onClick(view);
                } else if (items[position].equals(context.getString(AppResources.StringIds.share_option_image))){
                    if (onApp != null)
                        onApp.onClick(view);
                }

            }

        });

        if (!TextUtils.isEmpty(message)) {
            tvTitle.setText(message);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        builder.setView(view);
        return builder.create();
    }
    private boolean isShareEnabled(String packageName){
        return false;
    }

	/**
	 * mode 0 shares to Facebook, 2 to LINE, 3 to matching apps other than Twitter, Facebook and LINE,
	 * any other mode to the apps matching targetApp
	 */

	public static void shareToApp(String targetApp, String filePath, String shareTexts, String pageLink, Activity activity, int mode) {
		if (mode ==SHARE_FACEBOOK) {

            // Facebook path: when the app is installed, a two-choice dialog is shown; otherwise
            // its Play Store page opens.
            if (isPackageInstalled(activity, FACEBOOK_PACKAGE)) {

                shareDialog = createShareDialog(activity, activity.getString(AppResources.StringIds.share_facebook_title), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The text choice shares pageLink as a link when it is not empty;
                        // otherwise it shares link content that carries only shareTexts as its
                        // title.
                        final ShareLinkContent shareContent =
                                !TextUtils.isEmpty(pageLink)  ?
                                        new ShareLinkContent.Builder()
                                                .setContentUrl(Uri.parse(pageLink))
                                                .build():
                                        new ShareLinkContent.Builder()
                                        .setContentTitle(shareTexts)
                                        .build();
                        // The chooser dialog is dismissed after the Facebook share dialog has been
                        // launched.
                        ShareDialog.show(activity, shareContent);

                        if (shareDialog != null && shareDialog.isShowing()){
                            shareDialog.dismiss();
                        }

                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The image choice exposes filePath through the app's FileProvider
                        // authority and adds shareTexts as the caption when it is present.
                        Uri fileUri = FileProvider.getUriForFile(
                                activity,
                                "com.bookhub.buffet.provider",
                                new File(filePath));

                        SharePhoto.Builder photoBuilder = new SharePhoto.Builder().setImageUrl(fileUri);
                        if (!TextUtils.isEmpty(shareTexts)){
                            photoBuilder.setCaption(shareTexts);
                        }
                        SharePhoto photo = photoBuilder.build();

                        SharePhotoContent content = new SharePhotoContent.Builder()
                                .addPhoto(photo)
                                .build();
                        ShareDialog.show(activity, content);
                        if (shareDialog != null && shareDialog.isShowing()){
                            shareDialog.dismiss();

                        }
                    }
                });
                // Shown only after shareDialog is assigned, so the handlers find the dialog when
                // clicked.
                shareDialog.show();
            } else {
                openPlayStore(activity, FACEBOOK_PACKAGE);
            }
        } else {
            // Other modes: every activity that accepts an image/jpeg send is checked, and those
            // whose package or activity name, lower-cased, contains targetApp get a targeted
            // intent, so targetApp must be in lower case to match.
            try {
                List<Intent> targetedShareIntents = new ArrayList<Intent>();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(shareIntent, 0);
                if (!resInfo.isEmpty()) {
                    for (ResolveInfo resolveInfo : resInfo) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        final boolean contains = resolveInfo.activityInfo.packageName.toLowerCase().contains(targetApp);
                        final boolean name = resolveInfo.activityInfo.name.toLowerCase().contains(targetApp);
                        if (contains || name) {
                            // A null shareTexts throws here and ends in the catch below; an empty
                            // one just leaves the text out.
                            if (!shareTexts.isEmpty())
                                intent.putExtra(Intent.EXTRA_TEXT, shareTexts);
                            if (mode == 3) {
                                String packageName = resolveInfo.activityInfo.packageName;

                                // Mode 3 skips any package whose name contains twitter, the
                                // Facebook package or line, and attaches the image for the rest.
                                if (!packageName.contains("twitter") && !packageName.contains(FACEBOOK_PACKAGE) && !packageName.contains("line")) {
                                    Uri fileUri = FileProvider.getUriForFile(
                                            activity,
                                            "com.bookhub.buffet.provider",
                                            new File(filePath));

                                    intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                    intent.setPackage(resolveInfo.activityInfo.packageName);
                                    targetedShareIntents.add(intent);
                                }
                            } else {


                                // LINE mode stops at the first match: it shows a text-or-image
                                // dialog and returns, or opens the Play Store page when LINE is
                                // missing, so the chooser after the loop is never built for this
                                // mode.
                                if (mode == SHARE_LINE) {
                                    if (isPackageInstalled(activity, "jp.naver.line.android")) {
                                        shareDialog = createShareDialog(activity, activity.getString(AppResources.StringIds.share_line_title), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent txtIntent = new Intent(Intent.ACTION_SEND);
                                                txtIntent.putExtra(Intent.EXTRA_TEXT, shareTexts);
                                                txtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                txtIntent.setType("text/plain");

                                                try {
                                                    txtIntent.setPackage("jp.naver.line.android");
                                                    activity.startActivity(txtIntent);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                                if (shareDialog != null && shareDialog.isShowing()){
                                                    shareDialog.dismiss();
                                                }


                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Uri fileUri = FileProvider.getUriForFile(
                                                        activity,
                                                        "com.bookhub.buffet.provider",
                                                        new File(filePath));

                                                // The image choice reuses the intent built for the
                                                // first match. The list is still empty before this
                                                // add, so the chooser holds only this intent.
                                                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                                intent.setPackage("jp.naver.line.android");
                                                targetedShareIntents.add(intent);
                                                Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                                                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                                                try {
                                                    activity.startActivityForResult(chooserIntent, 14);
                                                } catch (ActivityNotFoundException e) {
                                                    e.printStackTrace();
                                                }
                                                if (shareDialog != null && shareDialog.isShowing()){
                                                    shareDialog.dismiss();
                                                }


                                            }
                                        });
                                        shareDialog.show();
                                        return;
                                    } else {
                                        openPlayStore(activity, "jp.naver.line.android");
                                        return;
                                    }
                            } else {
                                // Every other mode targets each matching package with the image
                                // attached.
                                Uri fileUri = FileProvider.getUriForFile(
                                    activity,
                                    "com.bookhub.buffet.provider",
                                    new File(filePath));

                                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                intent.setPackage(resolveInfo.activityInfo.packageName);
                                targetedShareIntents.add(intent);
                        }
                    }

                    }
                    Logger.debug("BuffetUtils", "" + resolveInfo.toString());
                    }

                    // The first collected intent becomes the chooser's main intent, and the rest
                    // are offered as extra initial intents. When nothing matched, remove(0)
                    // throws, which lands in the catch below.
                    Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[targetedShareIntents.size()]));
                    activity.startActivityForResult(chooserIntent, 14);
                }
                Logger.info("BuffetUtils ALL", resInfo.toString());
            } catch (Exception e) {
                Logger.error("VM","Exception while sending image on " + targetApp + " " + e.getMessage());
                // Failure handling: the Twitter and LINE modes open their Play Store pages, and
                // other modes show a not-installed dialog whose button handlers do nothing more.
                String appName = "";
                if (mode == SHARE_FACEBOOK) {
                    appName = "Facebook";
                } else if(mode == SHARE_TWITTER){
                    openPlayStore(activity,"com.twitter.android");
                    return;
                }else if (mode == SHARE_LINE) {
                    openPlayStore(activity, "jp.naver.line.android");
			        return;
		        }else if(mode == 3){
                    appName ="";
                }
		/*----- Show alert dialog if no suitable application found------ */
                Resources res = activity.getResources();
                DialogHelper.showActionDialog(activity, false, "Application not found", res.getString(AppResources.StringIds.app_not_installed) + " " + appName + " " + "app", res.getString(AppResources.StringIds.dialog_positive), "", true, false, new DialogHelper.OnPositiveClickListener() {
                    @Override
                    public void onPositiveClick() {

                    }
                }, new DialogHelper.OnNegativeClickListener() {
                    @Override
                    public void onNegativeClick() {

                    }
                });
            }
        }
    }

	/**
	 * Same as shareToApp with an empty page link
	 */
	public static void shareToApp(String targetApp, String filePath, String shareTexts, Activity activity, int mode) {
		shareToApp(targetApp, filePath, shareTexts, "", activity, mode);
	}

    public static boolean isPackageInstalled(Context context, String packagename) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, and
        // that is the only case that gives false.
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

	public static void openPlayStore(Context context, String packageName) {
		try {
			// Tries the market scheme first; when no app handles it, the same package page opens
			// through its web address.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}

	/**
     * Delete the contents of a single issue
     * @param magazineIssueInfo
     */
	public static void deleteIssue(MagazineIssueInfo magazineIssueInfo) {
		// File.delete removes a directory only when it is empty, so a folder with contents is left
		// to the per-root cleanup below.
		File targetDir = getIssueDirectory(magazineIssueInfo);
		if (targetDir.exists()) {
			targetDir.delete();
		}
		// Non-magazine types remove the user's books/ folder under the app directory and empty the
		// issue folder from getIssueDirectoryIn while keeping its cover, first under the current
		// root and then under the previous root when there is one.
		if (magazineIssueInfo.getMagazineType() != 0 && magazineIssueInfo.getMagazineType() != 2) {
			File appDirMaga = new File(StorageManager.getAppDir(), AppContext.getInstance().getUser().getUserId() + "/books/" + magazineIssueInfo.getMagazineIssueCode());
			if (appDirMaga.exists()){
				deleteRecursively(appDirMaga);
			}
			recreateDirKeepingCover(getIssueDirectoryIn(StorageManager.getRootDir(), magazineIssueInfo));

			// When StorageManager reports a previous root, the same cleanup repeats under it and
			// its app directory.
			File prevRoot = StorageManager.getPreviousRootDir();
			if (prevRoot != null) {
				File prevAppDir = new File(StorageManager.getPreviousAppDir(), AppContext.getInstance().getUser().getUserId() + "/books/" + magazineIssueInfo.getMagazineIssueCode());
				if (prevAppDir.exists()){
					deleteRecursively(prevAppDir);
				}
				recreateDirKeepingCover(getIssueDirectoryIn(prevRoot, magazineIssueInfo));
			}
		} else {
			// Magazine types follow the same steps, using the magazine/ folder under the user's
			// app directory.
			File appDirMaga = new File(StorageManager.getAppDir(), AppContext.getInstance().getUser().getUserId() + "/magazine/" + magazineIssueInfo.getMagazineIssueCode());
			if (appDirMaga.exists()){
				deleteRecursively(appDirMaga);
			}
			recreateDirKeepingCover(getIssueDirectoryIn(StorageManager.getRootDir(), magazineIssueInfo));

			if (StorageManager.getPreviousRootDir() != null) {
				File prevAppDir = new File(StorageManager.getPreviousAppDir(), AppContext.getInstance().getUser().getUserId() + "/magazine/" + magazineIssueInfo.getMagazineIssueCode());
				if (prevAppDir.exists()){
					deleteRecursively(prevAppDir);
				}
				recreateDirKeepingCover(getIssueDirectoryIn(StorageManager.getPreviousRootDir(), magazineIssueInfo));
			}
		}

		// EPUB issues also lose the user's epub folder and the cache directory from
		// getIssueCacheFile; the cast throws ClassCastException unless the object is also an
		// IssueInfo.
		if (magazineIssueInfo.isEpubFormat()) {
			File epubAppDir = new File(StorageManager.getAppDir(), AppContext.getInstance().getUser().getUserId() + "/epub/" + magazineIssueInfo.getMagazineIssueCode());
			if (epubAppDir.exists()){
				deleteRecursively(epubAppDir);
			}
			File f =  getIssueCacheFile((IssueInfo) magazineIssueInfo);
			deleteRecursively(f);
		}


	}

	/**
	 * Empties a folder but keeps its cover: the cover is copied to root/temp, the folder is
	 * deleted and recreated, and the copy is written back. If a config.txt entry kept the folder
	 * alive, mkdir simply returns false and the copy-back still works.
	 */
	private static void recreateDirKeepingCover(File folder) {
		File coverFile = new File(folder, "Cover.JPEG");
		File tempCoverFile = null;
		try {
			if (coverFile.exists()) {
				File tempFolder = new File(StorageManager.getRootDir(), "temp");
				if (!tempFolder.exists())
					tempFolder.mkdir();
				tempCoverFile = new File(tempFolder, "Cover.JPEG");
				copyFile(coverFile, tempCoverFile);
			}
			deleteRecursively(folder);
			folder.mkdir();
			if (tempCoverFile != null) {
				copyFile(tempCoverFile, coverFile);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the format directory from BookFileUtils and the content directory from ContentFiles.
	 * Each is checked and deleted separately, so a failure on one is printed and does not stop the
	 * other.
	 */
	public static void deleteIssueFiles(FileFormat format, String contentcode, String contentType) {
		File dirpath = BookFileUtils.getFormatDir(format, contentcode, contentType);
		File contentDir = ContentFiles.getDirectoryForType(format,contentcode);
		if (dirpath != null && dirpath.exists()) {
			try {
                FileUtils.deleteDirectory(dirpath);
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
		if (contentDir != null && contentDir.exists()) {
			try {
                FileUtils.deleteDirectory(contentDir);
            } catch (IOException e) {
                e.printStackTrace();
            }
		}
	}
}
