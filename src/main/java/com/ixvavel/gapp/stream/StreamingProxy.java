/*
 * Runs a small HTTP server on a system-chosen loopback port. start opens the socket and an
 * accept-loop thread, and each connection gets its own thread that reads the Range header, writes
 * a 200 or 206 header, and pipes the file through XorInputStream from the range start. getUrl is
 * useful only after start succeeds, and stop ends the loop by closing the socket.
 */
package com.ixvavel.gapp.stream;

import com.ixvavel.gapp.m.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves one private media file, decrypted through XorInputStream, over HTTP on 127.0.0.1 so
 * that a VideoView or MediaPlayer can play it. Byte ranges are supported (players seek with them).
 */
public class StreamingProxy implements Runnable {

    private static final String TAG = Logger.makeLogTag(StreamingProxy.class);

    private final File file;
    private final String key;
    private ServerSocket serverSocket;
    private Thread thread;
    private volatile boolean running;

    public StreamingProxy(File file, String key) {
        this.file = file;
        this.key = key;
    }

    public void start() {
        try {
            serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            // Set before the thread starts, so the loop condition is already true when run begins.
            running = true;
            thread = new Thread(this, "StreamingProxy");
            // A daemon thread, so the accept loop does not keep the process alive.
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            Logger.e(TAG, "Cannot start streaming proxy", e);
        }
    }

    public void stop() {
        // Closing the socket makes the blocked accept throw, and the cleared flag both ends the
        // loop and keeps that throw out of the log.
        running = false;
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
        }
    }

    public String getUrl() {
        int port = serverSocket == null ? 0 : serverSocket.getLocalPort();
        return "http://127.0.0.1:" + port + "/" + file.getName().replace(".private", "");
    }

    @Override
    public void run() {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                if (running) Logger.e(TAG, "Proxy accept failed", e);
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            long start = 0;
            long end = -1;
            // This is the request line, read and dropped, so every method and path get the same
            // file.
            String line = reader.readLine();
            // Headers run until the blank line, and only Range is looked at.
            while ((line = reader.readLine()) != null && line.length() > 0) {
                if (line.toLowerCase().startsWith("range:")) {
                    String spec = line.substring(line.indexOf('=') + 1).trim();
                    // Limit -1 keeps the empty trailing part: bytes=500- splits into 500 and an
                    // empty string, giving start 500 and end -1, to the end of the file.
                    String[] parts = spec.split("-", -1);
                    start = parts[0].length() > 0 ? Long.parseLong(parts[0]) : 0;
                    end = parts.length > 1 && parts[1].length() > 0 ? Long.parseLong(parts[1]) : -1;
                    // Suffix form: bytes=-300 on a 1000-byte file gives start 700 and end -1, the
                    // last 300 bytes.
                    if (parts[0].length() == 0 && end >= 0) {
                        start = Math.max(0, file.length() - end);
                        end = -1;
                    }
                }
            }
            long length = file.length();
            // Open or past-the-end ends are clamped to the last byte: bytes=0-99999 on a 1000-byte
            // file gives end 999.
            if (end < 0 || end >= length) end = length - 1;
            // A request that covers the whole file, including bytes=0-, gets 200, and anything
            // else gets 206.
            boolean partial = start > 0 || end < length - 1;

            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            head.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
            head.append("Content-Type: ").append(contentType()).append("\r\n");
            head.append("Accept-Ranges: bytes\r\n");
            // The range is inclusive, hence the +1: start 700 and end 999 give 300.
            head.append("Content-Length: ").append(end - start + 1).append("\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(length).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            // The header is ASCII, so ISO-8859-1 writes one byte per character.
            out.write(head.toString().getBytes("ISO-8859-1"));

            InputStream in = new XorInputStream(new FileInputStream(file), key);
            try {
                byte[] buffer = new byte[8192];
                long skipped = 0;
                // Bytes before start are read and dropped rather than skipped on the file, so
                // every byte passes through XorInputStream in order.
                while (skipped < start) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, start - skipped));
                    // If the file ends early, both loops stop and the body is shorter than the
                    // Content-Length sent.
                    if (n < 0) break;
                    skipped += n;
                }
                long remaining = end - start + 1;
                while (remaining > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    if (n < 0) break;
                    out.write(buffer, 0, n);
                    remaining -= n;
                }
                out.flush();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // the player closed the connection
        } finally {
            try {
                // The socket is closed on every path, which matches the Connection: close header.
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Picks a MIME type from the extension left after .private is removed, and any unknown
     * extension falls back to video/mp4.
     */
    private String contentType() {
        String name = file.getName().replace(".private", "").toLowerCase();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".webm")) return "video/webm";
        if (name.endsWith(".ogv") || name.endsWith(".ogg")) return "video/ogg";
        return "video/mp4";
    }
}
