package melnevex.lib.v3.security.cipher;

import javax.crypto.Cipher;

/**
 * Gives the ciphers BookFileUtils reads and writes encrypted content files with; pref is passed
 * through from the caller.
 */
public interface CipherProvider {
    Cipher getDecryptCipher(boolean pref);

    Cipher getEncryptCipher(boolean pref);
}
