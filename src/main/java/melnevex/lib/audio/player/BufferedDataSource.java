/*
 * ExoPlayer DataSource that reads bytes from a wrapped upstream source, but only after the
 * AudioBuffer's position shows that enough bytes have been appended. open wraps upstream in a
 * DataSourceInputStream for the given spec and records the start offset. read then sleeps in
 * three-second steps until readPosition + readLength is within the buffer, asking the listener for
 * more data each time, and finally reads from the stream and advances readPosition. The
 * AudioBuffer's bytes are never read here; only its position is used as a gate.
 */
package melnevex.lib.audio.player;

import android.os.SystemClock;

import java.io.IOException;

public class BufferedDataSource implements com.google.android.exoplayer.upstream.DataSource {

    private AudioBuffer buffer;
    private com.google.android.exoplayer.upstream.DataSource upstream;
    /**
     * Buffer position recorded at the last refill request; read asks again once a request reaches
     * past it.
     */
    private int lastBufferedPos = 0;
    private long readPosition = 0;
    private com.google.android.exoplayer.upstream.DataSourceInputStream source;

    private BufferListener listener;

    public interface BufferListener {
        void onBufferEmpty();
    }

    public void setListener(BufferListener listener) {
        this.listener = listener;
    }

    public BufferedDataSource(com.google.android.exoplayer.upstream.DataSource dataSource,AudioBuffer buffer ){
        this.upstream = dataSource;
        this.buffer = buffer;
    }

    @Override
    public long open(com.google.android.exoplayer.upstream.DataSpec dataSpec) throws IOException {
        source = new com.google.android.exoplayer.upstream.DataSourceInputStream(upstream,dataSpec);
        readPosition = dataSpec.position;

        // Reports -1 instead of a length taken from upstream.
        return -1;
    }

    @Override
    public void close() throws IOException {
        // Closes upstream directly; the stream created in open is not closed here.
        upstream.close();
    }

    @Override
    public synchronized int read(byte[] buffer, int offset, int readLength) throws IOException {
        com.google.android.exoplayer.util.Assertions.checkState(source != null);

        // wait until the requested range has been appended to the buffer
        while((readPosition+readLength) > this.buffer.getPosition()) {
            AppLog.Logger.log("Dev.exoTest", "outBound");
            if (listener != null) {
                AppLog.Logger.log("Dev.exoTest", "writeFile from out data ");
                listener.onBufferEmpty();
            }
            // The method is synchronized, so this sleep keeps the lock and other read calls wait
            // too. Example: readPosition 1000, readLength 500 and buffer position 1200 keep
            // looping until at least 1500 bytes are appended.
            SystemClock.sleep(3000);
        }
        // Reached only once the buffer covers the request. If the request passes the last recorded
        // mark, the mark moves to the current position and the listener is asked for more ahead of
        // need.
        if ((readPosition + readLength) > lastBufferedPos) {
            AppLog.Logger.log("Dev.exoTest", "offset+readLength  " + offset + readLength);
            AppLog.Logger.log("Dev.exoTest", "outBound_Trigger " + lastBufferedPos);
            lastBufferedPos = this.buffer.getPosition();
            AppLog.Logger.log("Dev.exoTest", "outBound_Trigger new " + lastBufferedPos);
            if (listener != null) {
                AppLog.Logger.log("Dev.exoTest", "writeFile ");
                listener.onBufferEmpty();
                SystemClock.sleep(3000);
            }
        }
        int result = source.read(buffer,offset,readLength);
        // Only positive counts advance readPosition; an end-of-input result leaves it unchanged.
        if (result > 0) {
            readPosition += result;
        }
        return result;
    }


}
