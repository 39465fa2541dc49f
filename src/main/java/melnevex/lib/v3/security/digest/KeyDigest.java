package melnevex.lib.v3.security.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Turns key text into key bytes of a given length: the SHA-256 digest, cut to length.
 */
public class KeyDigest {

    public static byte[] digest(byte[] value, int length) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(value);
        return Arrays.copyOf(digest, length);
    }
}
