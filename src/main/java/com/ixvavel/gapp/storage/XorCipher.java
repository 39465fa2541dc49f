/*
 * Provides XOR with a repeating key at the byte level, plus MD5-based keys derived from a
 * per-device identifier through CommonUtils. deviceKey reads the device id from the "ixvavel"
 * preferences and fills it from CommonUtils.getDeviceId the first time, so later calls reuse the
 * same id. encodeValue and encodePathSegment both end in an MD5 hash.
 */
package com.ixvavel.gapp.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.m.CommonUtils;

import junit.framework.Assert;

public class XorCipher {
	
	// XORs every byte of the input with the key bytes, repeating the key as needed.
	public static String xorWithKey (String key, String input) {
		// Key bytes are used in turn by c % k.length: with a 3-byte key and 5 input bytes,
		// positions 0 to 4 use key bytes 0, 1, 2, 0, 1. Both strings are converted with the
		// platform default charset.
		byte[] k = key.getBytes();
	    byte[] i = input.getBytes();
	    byte[] output = new byte[i.length];
	 
	    for (int c = 0; c <i.length; c++) {
	        output[c] = (byte) (i[c] ^ k[c % k.length]);
	    }
	 
	    String hashed = new String(output);
	    return hashed;
	}

    /**
     * Performs the same byte-level XOR as xorWithKey, so XORing twice with one key restores the
     * original bytes.
     */
    public static String xorWithKeyAlt(String key, String value) {
        byte[] keyBytes = key.getBytes();
        byte[] inputBytes = value.getBytes();
        byte[] outputBytes = new byte[inputBytes.length];

        int keyLength = keyBytes.length;

        for (int i = 0; i < inputBytes.length; ++i) {
            outputBytes[i] = (byte) (inputBytes[i] ^ keyBytes[i % keyLength]);
        }

        String hashed = new String(outputBytes);
        return hashed;
    }


    /**
     * The value only salts the device key. That salted key is XORed with the unsalted device key
     * and the result hashed, so equal values give equal output on the same device.
     */
    public static String encodeValue(String value) {
		String defKey = defaultKey();
		
		String deviceKey = deviceKey(value);
		String firstPass = xorWithKey(defKey, deviceKey);

		return CommonUtils.md5Hash(firstPass);
	}
	

	public static String deviceKey(String salt) {
		Context context = AppContainer.getInstance().getContext();
		SharedPreferences prefs = context.getSharedPreferences("ixvavel", Context.MODE_PRIVATE);
		String defaultName = null;

		defaultName = prefs.getString("device_id", null);
		// An empty stored id is treated as missing, replaced and committed before hashing.
		if (defaultName == null || defaultName.length() == 0) {
			defaultName = CommonUtils.getDeviceId(context);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("device_id", defaultName);
			editor.commit();
		}
		
		String hashed = CommonUtils.md5Hash(defaultName + "DEVICE_KEY_SALT_PLACEHOLDER" + ((salt == null) ? "" : salt));

		return hashed;
	}

	
	public static String defaultKey () {
		String deviceKey = deviceKey("");
		
		return deviceKey;
	}
	
	
	/**
	 * Only the last slash-separated segment is replaced by its MD5 hash; "a/b/c.png" becomes
	 * "a/b/" followed by the hash of "c.png". split drops trailing empty strings, so for "a/b/"
	 * the segment "b" is hashed and the trailing slash is lost.
	 */
	public static String encodePathSegment(String path) {
		String PATH_SEPARATOR = "/";
		
		Assert.assertNotNull("Local path must be not null", path);
		Assert.assertNotSame("", path);
		
		String[] segments = path.split(PATH_SEPARATOR);
		segments[segments.length - 1] = CommonUtils.md5Hash(segments[segments.length - 1]);
		String encoded = TextUtils.join(PATH_SEPARATOR, segments);
		
		return encoded;
	}
}
