/*
 * Callbacks from AudioDecrypter: decrypted chunks, then completion, failure or stop.
 */
package melnevex.lib.v3.audio;

public interface DecryptListener {
	void onData(byte[] data);

	void onComplete();

	void onError();

	void onStop();
}
