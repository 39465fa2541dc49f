package com.twmacinta.util;

// Stand-in for fast-md5's MD5 (com.twmacinta.util, not served by any registry), written from the
// project's calls: an MD5 digest over the bytes of the strings given to Update, handed on to
// java.security.MessageDigest; asHex() gives the digest as lowercase hex.

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    private final MessageDigest digest;

    public MD5() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds the string's bytes in the named charset; a null charset takes ISO-8859-1. */
    public void Update(String s, String charsetName) throws UnsupportedEncodingException {
        digest.update(s.getBytes(charsetName == null ? "ISO-8859-1" : charsetName));
    }

    public String asHex() {
        byte[] hash = digest.digest();
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            hex.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
        }
        return hex.toString();
    }
}
