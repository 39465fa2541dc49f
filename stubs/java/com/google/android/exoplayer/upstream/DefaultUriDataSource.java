package com.google.android.exoplayer.upstream;

// Stand-in for ExoPlayer r1.5 (com.google.android.exoplayer; no registry serves the 1.x line),
// written from the project's calls.
// Reads a URI: files (file: or a plain path), content:/android.resource: through the content
// resolver, asset: from the app's assets, http(s): over HttpURLConnection with the user agent.

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultUriDataSource implements DataSource {

    private final Context context;
    private final TransferListener listener;
    private final String userAgent;
    private InputStream stream;
    private HttpURLConnection connection;
    private long bytesRemaining;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.context = context;
        this.listener = listener;
        this.userAgent = userAgent;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        long length = -1;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            // No timeouts are set, and a response code outside 2xx gives a plain IOException;
            // ExoPlayer's HTTP source sets connect and read timeouts and throws
            // InvalidResponseCodeException.
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setRequestProperty("User-Agent", userAgent);
            if (dataSpec.position > 0 || dataSpec.length != -1) {
                String range = "bytes=" + dataSpec.position + "-"
                        + (dataSpec.length != -1 ? String.valueOf(dataSpec.position + dataSpec.length - 1) : "");
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                connection.disconnect();
                connection = null;
                throw new IOException("HTTP " + code + " for " + uri);
            }
            stream = connection.getInputStream();
            length = connection.getContentLength();
            if (code == 200 && dataSpec.position > 0) {
                skipFully(stream, dataSpec.position);
                length = length == -1 ? -1 : length - dataSpec.position;
            }
        } else {
            if ("asset".equals(scheme)) {
                String path = uri.getPath();
                stream = context.getAssets().open(path.startsWith("/") ? path.substring(1) : path);
            } else if ("content".equals(scheme) || "android.resource".equals(scheme)) {
                stream = context.getContentResolver().openInputStream(uri);
            } else {
                File file = new File(scheme == null ? uri.toString() : uri.getPath());
                stream = new FileInputStream(file);
                length = file.length() - dataSpec.position;
            }
            if (stream == null) {
                throw new IOException("cannot open " + uri);
            }
            skipFully(stream, dataSpec.position);
        }
        if (dataSpec.length != -1) {
            length = dataSpec.length;
        }
        bytesRemaining = length;
        if (listener != null) {
            listener.onTransferStart();
        }
        return length;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() == -1) {
                    throw new IOException("position past the end of the data");
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (bytesRemaining == 0) {
            return -1;
        }
        int toRead = bytesRemaining == -1 ? readLength : (int) Math.min(bytesRemaining, readLength);
        int count = stream.read(buffer, offset, toRead);
        if (count > 0) {
            if (bytesRemaining != -1) {
                bytesRemaining -= count;
            }
            if (listener != null) {
                listener.onBytesTransferred(count);
            }
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            stream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            // onTransferEnd is called on every close, even one with no successful open;
            // ExoPlayer's sources report the end only for a transfer that was opened.
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }
}
