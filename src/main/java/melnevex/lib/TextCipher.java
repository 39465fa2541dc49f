package melnevex.lib;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Opens a book's archive password as the content service sends it: the PP text is the password
 * encrypted with AES/CBC/PKCS5 (zero IV) and base64 encoded; the key is the first 16 bytes of
 * SHA-256 over the PS value followed by the security text.
 */
public class TextCipher {

    private final String key;
    private String securityText = "";

    public TextCipher(String key) {
        this.key = key;
    }

    public void setSecurityText(String securityText) {
        this.securityText = securityText == null ? "" : securityText;
    }

    public String decrypt(String message) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((key + securityText).getBytes("UTF-8"));
        byte[] aesKey = new byte[16];
        System.arraycopy(digest, 0, aesKey, 0, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(new byte[16]));
        return new String(cipher.doFinal(Base64.decode(message, Base64.DEFAULT)), "UTF-8");
    }
}
