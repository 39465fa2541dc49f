/*
 * Stores string values encrypted in a named private preferences file. The constructor loads or
 * creates the key. putEncryptedString and remove queue changes on one lazily made editor, which
 * apply writes and then drops. getString reads straight from the file, so queued values are not
 * seen until apply has written them.
 */
package melnevex.lib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A preferences file whose values are stored AES-encrypted (CBC, a fresh IV per value) under a
 * key made once per install and kept in the app's private preferences. Changes are collected
 * and written by apply.
 */
public class EncryptedPreferences {

    /**
     * Every instance, whatever its file name, reads this one key file and so uses the same key.
     */
    private static final String KEY_FILE = "encrypted_preferences_key";
    private static final String KEY_NAME = "key";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private SharedPreferences.Editor editor;

    private EncryptedPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        key = new SecretKeySpec(loadKey(context), "AES");
    }

    public static EncryptedPreferences getInstance(Context context, String name) {
        return new EncryptedPreferences(context.getApplicationContext(), name);
    }

    /**
     * Synchronized on the class so that two first calls cannot each make and save a different key.
     * commit writes the new key before it is returned, so later instances read the same bytes.
     */
    private static synchronized byte[] loadKey(Context context) {
        SharedPreferences keyPrefs = context.getSharedPreferences(KEY_FILE, Context.MODE_PRIVATE);
        String stored = keyPrefs.getString(KEY_NAME, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        // 16 random bytes make an AES-128 key.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        keyPrefs.edit().putString(KEY_NAME, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit();
        return bytes;
    }

    /**
     * Reusing one editor lets several puts and removes go out in a single apply.
     */
    private SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * Returns this so calls chain, e.g. putEncryptedString(a, x).remove(b).apply(). A null value
     * fails in getBytes.
     */
    public EncryptedPreferences putEncryptedString(String name, String value) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(UTF8));
            // The stored value is the IV followed by the ciphertext, Base64 without line breaks.
            // For example, a 5-byte value pads to one 16-byte block, giving 32 bytes in all.
            byte[] stored = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, iv.length);
            System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
            editor().putString(name, Base64.encodeToString(stored, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // A missing cipher or a bad key becomes an unchecked exception, so callers need no
            // try.
            throw new IllegalStateException(e);
        }
        return this;
    }

    /**
     * The decrypted value, or defaultValue when there is none or it cannot be read.
     */
    public String getString(String name, String defaultValue) {
        String stored = preferences.getString(name, null);
        if (stored == null) {
            return defaultValue;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV written by putEncryptedString; only the rest is
            // decrypted.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes, 0, 16));
            return new String(cipher.doFinal(bytes, 16, bytes.length - 16), UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public EncryptedPreferences remove(String name) {
        editor().remove(name);
        return this;
    }

    /**
     * Writes asynchronously and clears the editor so the next change starts a fresh one. With
     * nothing queued, it does nothing.
     */
    public void apply() {
        if (editor != null) {
            editor.apply();
            editor = null;
        }
    }
}
