package com.ixvavel.gapp.m;

import com.ixvavel.gapp.storage.XorCipher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.cryptonode.jncryptor.AES256JNCryptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File checks and the encrypted page format: a section page is stored with its last path segment
 * MD5-hashed (XorCipher.encodePathSegment) as JNCryptor data (AES-256, 500 PBKDF2 iterations),
 * which FileManager.decryptFile reads back.
 */
public class FileUtils2 {

    private static final String TAG = Logger.makeLogTag(FileUtils2.class);

    /** PBKDF2 iterations of the page format. */
    public static final int ITERATIONS = 500;

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).isFile();
    }

    public static boolean pathExists(String path) {
        return exists(path);
    }

    public static boolean isReadable(String path) {
        return path != null && new File(path).canRead();
    }

    /** Deletes a file or a whole folder. */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            return FileUtils.deleteQuietly(file);
        }
        return file.delete();
    }

    /** Whether the (encrypted) page stored for this path is there. */
    public static boolean hasHtmlFile(String path) {
        return path != null && new File(XorCipher.encodePathSegment(path)).isFile();
    }

    public static boolean hasImageFile(String path) {
        return fileExists(path);
    }

    public static void writeEncrypted(String content, OutputStream out, String password) {
        try {
            writeBytes(content.getBytes("UTF-8"), out, password);
        } catch (IOException e) {
            Logger.error(TAG, "Cannot write encrypted content", e);
        }
    }

    public static void writeEncrypted(InputStream in, OutputStream out, String password) {
        try {
            writeBytes(IOUtils.toByteArray(in), out, password);
        } catch (IOException e) {
            Logger.error(TAG, "Cannot write encrypted content", e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private static void writeBytes(byte[] plain, OutputStream out, String password) throws IOException {
        try {
            out.write(new AES256JNCryptor(ITERATIONS).encryptData(plain, password.toCharArray()));
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
