package melnevex.lib.v3.audio.player.info;

import java.io.File;

import javax.crypto.Cipher;

import melnevex.lib.v3.audio.AudioChapter;
import melnevex.lib.v3.audio.AudioDecrypter;
import melnevex.lib.v3.audio.player.download.AudioDownload;

/**
 * What is known about one chapter file: its key halves (the two halves of the chapter key, which the
 * decrypter XORs into the AES key),
 * whether it is downloaded, and how much of it was decrypted.
 */
public class AudioInfo {

    private final AudioChapter chapter;
    private final AudioDownload download;
    private String keyPartA;
    private String keyPartB;
    private AudioDecrypter decrypter;
    private boolean downloaded;
    private long decryptedSize;

    public AudioInfo(AudioChapter chapter, AudioDownload download) {
        this.chapter = chapter;
        this.download = download;
        // The chapter key from the server holds both halves in hex, one after the other.
        String mkey = chapter.getMkey();
        if (mkey != null) {
            this.keyPartA = mkey.substring(0, mkey.length() / 2);
            this.keyPartB = mkey.substring(mkey.length() / 2);
        }
    }

    public void setKeyParts(String keyPartA, String keyPartB) {
        this.keyPartA = keyPartA;
        this.keyPartB = keyPartB;
        decrypter = null;
    }

    public String getKeyPartA() {
        return keyPartA;
    }

    public String getKeyPartB() {
        return keyPartB;
    }

    public Cipher getCipher() {
        if (decrypter == null) {
            File file = download.getEncryptedFile();
            decrypter = new AudioDecrypter(keyPartA, keyPartB, new File(file.getPath() + ".dec"), file, download);
        }
        return decrypter.getCipher();
    }

    public AudioChapter getChapter() {
        return chapter;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public long getDecryptedSize() {
        return decryptedSize;
    }

    public void setDecryptedSize(long decryptedSize) {
        this.decryptedSize = decryptedSize;
    }
}
