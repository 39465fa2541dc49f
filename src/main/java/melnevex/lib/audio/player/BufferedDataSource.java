package melnevex.lib.audio.player;

import android.os.SystemClock;

import java.io.IOException;

/**
 * Reads are served from the wrapped source only once AudioBuffer has filled past the requested
 * range. The listener is asked for more data when it falls short.
 */
public class BufferedDataSource implements com.google.android.exoplayer.i.i_2 {

    private AudioBuffer buffer;
    private com.google.android.exoplayer.i.i_2 upstream;
    private int lastBufferedPos = 0;
    private com.google.android.exoplayer.i.j_2 source;

    private BufferListener listener;

    public interface BufferListener {
        void onBufferEmpty();
    }

    public void setListener(BufferListener listener) {
        this.listener = listener;
    }

    public BufferedDataSource(com.google.android.exoplayer.i.i_2 dataSource,AudioBuffer buffer ){
        this.upstream = dataSource;
        this.buffer = buffer;
    }

    @Override
    public long a(com.google.android.exoplayer.i.k_2 dataSpec) throws IOException {
        source = new com.google.android.exoplayer.i.j_2(upstream,dataSpec);

        return -1;
    }

    @Override
    public void a() throws IOException {
        upstream.a();
    }

    @Override
    public synchronized int a(byte[] buffer, int offset, int readLength) throws IOException {
        com.google.android.exoplayer.j.b_2.b(source != null);

        // wait until the requested range has been appended to the buffer
        while((offset+readLength) > this.buffer.getPosition()) {
            AppLog.Logger.log("Dev.exoTest", "outBound");
            if (listener != null) {
                AppLog.Logger.log("Dev.exoTest", "writeFile from out data ");
                listener.onBufferEmpty();
            }
            SystemClock.sleep(3000);
        }
        // The first read past the recorded position records the current buffer position, asks the
        // listener for more and waits 3 s. Fetching thus starts before the next shortfall.
        if ((offset + readLength) > lastBufferedPos) {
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
        return result;
    }


}
