/*
 * Wraps an ExoPlayer DataSource so reads go through a DataSourceInputStream over it, built for the
 * spec passed to open.
 */
package melnevex.lib.audio.player;

import java.io.IOException;

public class DataSourceWrapper implements com.google.android.exoplayer.upstream.DataSource {
	private com.google.android.exoplayer.upstream.DataSource upstream;
	private com.google.android.exoplayer.upstream.DataSourceInputStream reader;

	public DataSourceWrapper(com.google.android.exoplayer.upstream.DataSource upstream) {
		this.upstream = upstream;
	}
	@Override
	public long open(com.google.android.exoplayer.upstream.DataSpec dataSpec) throws IOException {
		this.reader = new com.google.android.exoplayer.upstream.DataSourceInputStream(this.upstream,dataSpec);
		// Returns -1 instead of the upstream length, so callers get no length from open.
		return -1;
	}
	@Override
	public void close() throws IOException {
		upstream.close();
	}

	@Override
	public synchronized int read(byte[] buff, int offset, int readLength)throws IOException {
		 // read fails this state check if open has not been called.
		 com.google.android.exoplayer.util.Assertions.checkState(reader != null);
		int count = reader.read(buff, offset, readLength);
		// The stream's end-of-input -1, and any other negative count, are reported as -1.
		if(count < 0)
			return -1;
		else
			return count;
	}
}
