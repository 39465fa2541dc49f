/*
 * Decrypts an audio file that may still be growing on disk while it downloads, using an AES key
 * made by XORing two hex key halves. The constructor builds the cipher at once, and start() runs
 * decryptTask on a new thread. That thread skips the bytesDone bytes already handled and decrypts
 * the file in 1024-byte chunks. It hands each result to the DecryptListeners through notifyData,
 * which also advances bytesDone, so a later start() picks up where the last run stopped. At the
 * current end of file the thread sleeps and polls until the AudioDownload reports its file
 * complete or requestStop() sets the shared volatile flag.
 */
package melnevex.lib.v3.audio;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

import melnevex.lib.HashUtils;
import melnevex.lib.v3.audio.player.download.AudioDownload;

public class AudioDecrypter {

	protected String keyPartA;
	protected String keyPartB;

	/**
	 * Hex form of the XORed key, filled in by prepareCipher.
	 */
	protected String keyHex;

	protected SecretKeySpec keySpec;

	protected Cipher cipher;

	protected Thread decryptThread;

	private FileInputStream inputStream;

	private long duration;

	private byte[] keyBytes;

	/**
	 * Only read and written through its accessors in this class.
	 */
	private long fileOffset = 0;

	protected String transformation = "AES/ECB/NoPadding";

	/**
	 * The decrypt task overwrites this with chunkSize; reads are sized by the input buffer, not by
	 * this field.
	 */
	private int readSize = 256;
	/**
	 * 1024 is a whole number of 16-byte AES blocks, so each full chunk can be decrypted with
	 * NoPadding on its own.
	 */
	private int chunkSize = 1024;
	private int blockSize = 16;

	protected boolean ready = false;

	private File outputFile;

	private File encryptedFile;

	/**
	 * Written by requestStop on the caller's thread and read by the decrypt thread, hence
	 * volatile.
	 */
	private volatile boolean finishing = false;

	private final AudioDownload track;

	/**
	 * Plaintext bytes delivered so far; with NoPadding this equals the ciphertext consumed, so it
	 * doubles as the skip offset. E.g. after three full chunks it is 3072 and a restart skips 3072
	 * bytes.
	 */
	private long bytesDone = 0;

	private ArrayList<DecryptListener> listeners = new ArrayList<DecryptListener>();

	/**
	 * Only checked by start(); setting it does not halt a thread that is already running.
	 */
	private boolean paused = false;

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	private void notifyStopped() {
		for (DecryptListener listener : listeners) {
			listener.onStop();
		}
	}

	@Deprecated
	protected void onStreamRead(FileInputStream inputStream, byte[] b) {

	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * A failure in prepareCipher only leaves ready false, so callers must check isReady() before
	 * start().
	 */
	public AudioDecrypter(String keyPartA, String keyPartB, File outputFile, File encryptedFile, AudioDownload track) {
		this.keyPartA = keyPartA;
		this.keyPartB = keyPartB;
		this.outputFile = outputFile;
		this.encryptedFile = encryptedFile;
		this.track = track;
		this.prepareCipher();
	}

	public byte[] getKeyBytes() {
		return keyBytes;
	}

	/**
	 * Once ready is true, later calls return at once, so new key parts or a new transformation
	 * take effect only after setReady(false). keyA sets the key length, and AES accepts only 16,
	 * 24 or 32 bytes. A keyB shorter than keyA or a bad length throws, which is caught and leaves
	 * ready false.
	 */
	public boolean prepareCipher() {
		if (!ready)
			try {
				final byte[] keyA = HashUtils.fromHex(keyPartA);

				final byte[] keyB = HashUtils.fromHex(keyPartB);

				keyBytes = new byte[keyA.length];
				// xor together
				for (int i = 0; i < keyBytes.length; i++) {
					// Byte-wise XOR, e.g. 0x0F ^ 0xF0 = 0xFF.
					keyBytes[i] = (byte) (keyA[i] ^ keyB[i]);
				}

				keyHex = HashUtils.toHex(keyBytes);
				// AES key
				keySpec = new SecretKeySpec(keyBytes, "AES");
				cipher = Cipher.getInstance(transformation);
				cipher.init(Cipher.DECRYPT_MODE, keySpec);

				// Creates the file empty only if it is missing, so the reader can open it before
				// the download has written anything.
				encryptedFile.createNewFile();


				ready = true;
			}
			catch (Exception e) {
				ready = false;
				e.printStackTrace();
			}

		return ready;
	}

	public void start() {
		if (isPaused()) {
			return;
		}
		finishing = false;
		// Each call starts a fresh thread running the same task.
		decryptThread = new Thread(decryptTask);
		decryptThread.start();

	}

	private Runnable decryptTask = new Runnable() {

		@Override
		public void run() {
			try {

				AppLog.Logger.log("LYu.ObAudioCryto", "mRunnale Decrypt");
				readSize = chunkSize;

				finishing = false;

				AppLog.Logger.log("LYu.ObAudioCryto", "mRunnale Decrypt skipByteCount at : " + bytesDone);
				AppLog.Logger.log("LYu.ObAudioCryto", "mRunnale Decrypt mEncryptFile length is : " + encryptedFile.length());
				if (!encryptedFile.exists()) {
					encryptedFile.createNewFile();
				}

				inputStream = new FileInputStream(encryptedFile);

				// Resumes after the ciphertext that earlier runs already decrypted and delivered.
				inputStream.skip(bytesDone);

				byte[] input = new byte[chunkSize];


				int bytesRead = 0;

				// Fill position in input. A read can return fewer bytes than asked, so reads add
				// up until a chunk is full, e.g. 600 then 424 bytes reach 1024.
				int cursor = 0;

				// keep polling the growing file until the track download is complete
				while ((bytesRead = inputStream.read(input, cursor, input.length - cursor)) > -1
						|| !track.isFileComplete()) {

					// End of the file as it stands now. Unless a stop was requested, wait two
					// seconds for the download to append more.
					if (bytesRead == -1) {
						if (!finishing)
							Thread.sleep(2000);
						else
							break;
					}
					else {

						cursor = cursor + bytesRead;

						if (cursor == chunkSize) {
							cursor = 0;
							// ECB blocks do not depend on each other, so every chunk gets its own
							// doFinal, which also resets the cipher for the next one.
							byte[] buf = cipher.doFinal(input);

							notifyData(buf);
						}

						// Stop is checked after every successful read, so it is seen within one
						// read or one two-second sleep.
						if (finishing)
							break;
					}
				}

				// ไฟล์ download เสร็จแล้ว
				if (track.isFileComplete() && cursor > 0) {

					// Last ,which is the last part of a track
					final byte[] input_last = Arrays.copyOf(input, cursor);
					// Only once the download is complete: the leftover tail, e.g. a 2576-byte file
					// gives two 1024-byte chunks and then 528 bytes.
					final byte[] b_last = cipher.doFinal(input_last);
					notifyData(b_last);
				}

				// close Stream
				inputStream.close();
				// A requested stop reports onStop instead of onComplete, even when the whole file
				// was read.
				if (finishing) {
					notifyStopped();
				}
				else {
					notifyComplete();
				}
			}
			catch (Exception e) {
				// Any failure, including an interrupted sleep, ends the run with onError.
				e.printStackTrace();
				notifyError();
			} finally {
				// Covers the exception path; on the normal path the stream is already closed.
				IOUtils.closeQuietly(inputStream);
			}

		}
	};


	public File getOutputFile() {
		return outputFile;
	}

	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

	private File getEncryptedFile() {
		return encryptedFile;
	}

	public void setEncryptedFile(File encryptedFile) {
		this.encryptedFile = encryptedFile;
	}

	public long getFileOffset() {
		return fileOffset;
	}

	public void setFileOffset(long fileOffset) {
		this.fileOffset = fileOffset;
	}

	public FileInputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(FileInputStream inputStream) {
		this.inputStream = inputStream;
	}

	public String getTransformation() {
		return transformation;
	}

	public void setTransformation(String transformation) {
		this.transformation = transformation;
	}

	public int getReadSize() {
		return readSize;
	}

	public void setReadSize(int readSize) {
		this.readSize = readSize;
	}

	public String getKeyPartA() {
		return keyPartA;
	}

	public void setKeyPartA(String keyPartA) {
		this.keyPartA = keyPartA;
	}

	public String getKeyPartB() {
		return keyPartB;
	}

	public void setKeyPartB(String keyPartB) {
		this.keyPartB = keyPartB;
	}

	public String getKeyHex() {
		return keyHex;
	}

	public void setKeyHex(String keyHex) {
		this.keyHex = keyHex;
	}

	public SecretKeySpec getKeySpec() {
		return keySpec;
	}

	public void setKeySpec(SecretKeySpec keySpec) {
		this.keySpec = keySpec;
	}

	public Cipher getCipher() {
		return cipher;
	}

	public void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void addListener(DecryptListener listener) {
		listeners.add(listener);
	}

	public boolean removeListener(DecryptListener listener) {
		return listeners.remove(listener);
	}

	public DecryptListener removeListenerAt(int index) {
		return listeners.remove(index);
	}

	public void notifyComplete() {
		for (DecryptListener listener : listeners) {
			listener.onComplete();
		}
	}

	public void setBytesDone(long bytesDone) {
		this.bytesDone = bytesDone;
	}

	public long getBytesDone() {
		return bytesDone;
	}

	/**
	 * Listeners run before bytesDone grows, so during onData they still see the old count.
	 */
	public void notifyData(byte[] buf) {
		for (DecryptListener listener : listeners) {
			listener.onData(buf);
		}
		bytesDone = bytesDone + buf.length;
	}

	/**
	 * An exception from any listener is swallowed, and the listeners after it are not called.
	 */
	public void notifyError() {
		try {
			for (DecryptListener listener : listeners) {
				listener.onError();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Does not interrupt a sleeping thread; a stop can take up to the two-second poll to be
	 * noticed.
	 */
	public void requestStop() {
		finishing = true;
	}

}
