package melnevex.lib;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ForceSkipInputStream extends FilterInputStream {
    public ForceSkipInputStream(InputStream inputStream) {
        super(inputStream);
    }

    /**
     * Keeps skipping until byteCount bytes are skipped, reading a single byte
     * whenever the wrapped stream skips nothing, and stops at end of stream.
     */
    @Override
    public long skip(long byteCount) throws IOException {
        long skipped = 0;
        long offset;
        // Returns fewer than byteCount only at end of stream. A zero or negative byteCount returns
        // 0 without touching the stream.
        while (skipped < byteCount) {
            offset = in.skip(byteCount - skipped);

            // The wrapped skip may return 0 before the end. Reading one byte tells "no progress
            // yet" apart from end of stream. For example, skip(10) over a stream that skips
            // nothing reads 10 single bytes.
            if (offset == 0) {
                if (read() < 0)
                    break;
                offset = 1;
            }

            skipped += offset;
        }

        return skipped;
    }
}
