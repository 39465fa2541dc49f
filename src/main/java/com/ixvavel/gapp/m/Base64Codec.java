/*
 * Wraps android.util.Base64 with NO_WRAP. encode() turns runtime failures into the checked
 * Base64Exception, while encodeToString() lets them propagate.
 */
package com.ixvavel.gapp.m;

import android.util.Base64;

/**
 * Base64 without line breaks.
 */
public class Base64Codec {

    public static byte[] encode(byte[] data) throws Base64Exception {
        try {
            return Base64.encode(data, Base64.NO_WRAP);
        } catch (RuntimeException e) {
            throw new Base64Exception("Cannot encode", e);
        }
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
