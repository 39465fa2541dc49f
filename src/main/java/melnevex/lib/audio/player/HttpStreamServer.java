/*
 * Serves one client socket per thread as a minimal HTTP server. run reads the request line, drains
 * the rest of the headers, and answers GET / with a small HTML page, any other GET path with
 * audio/mp4 headers followed by the AudioBuffer's bytes, and any other method with 404. Audio is
 * sent in pieces as the buffer's position advances, sleeping while it waits, until the whole
 * capacity has gone out or interrupt stops it. The socket is closed when run ends, whatever the
 * outcome.
 */
package melnevex.lib.audio.player;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.StringTokenizer;

import org.apache.commons.io.IOUtils;

public class HttpStreamServer extends Thread {

    Socket socket = null;
    BufferedReader inFromClient = null;
    DataOutputStream outToClient = null;
    private AudioBuffer source;
    /**
     * Fixed at the buffer's capacity when the server is built, so the client is told the full size
     * up front.
     */
    private int contentLength;
    private NativePlayer playerStream;
    private boolean running = true;
    /**
     * Running count of audio bytes written, updated after each write in streamContent.
     */
    private int bytesSent;

    /**
     * Together with HTML_END, wraps every non-file response body.
     */
    static final String HTML_START =
            "<html>" +
                    "<title>HTTP Server in java</title>" +
                    "<body>";

    static final String HTML_END =
            "</body>" +
                    "</html>";

    public HttpStreamServer(Socket c) {
        socket = c;
    }

    public HttpStreamServer(Socket c, AudioBuffer source) {
        socket = c;
        this.source = source;
        contentLength = this.source.getCapacity();
        playerStream = null;
    }

    public HttpStreamServer(Socket c, AudioBuffer source, NativePlayer playerStream) {
        socket = c;
        this.playerStream = playerStream;
        this.source = source;
        contentLength = this.source.getCapacity();
    }

    public void run() {
        try {

            inFromClient = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            outToClient = new DataOutputStream(socket.getOutputStream());

            // For a line such as "GET /track.mp4 HTTP/1.1" the tokens give method GET and path
            // /track.mp4; a null line or a line with too few tokens throws into the catch below.
            String requestString = inFromClient.readLine();
            StringTokenizer st = new StringTokenizer(requestString);
            String httpMethod = st.nextToken();
            String httpQueryString = st.nextToken();

            StringBuffer responseBuffer = new StringBuffer();
            responseBuffer.append("<b> This is the HTTP Server Home Page.... </b><BR>");
            responseBuffer.append("The HTTP Client request is ....<BR>");

            // Reads the remaining header characters that are already available and stops at a
            // blank line; they are read only to clear them, not to use them.
            while (inFromClient.ready()) {
                requestString += (char) inFromClient.read();
                if (requestString.endsWith("\r\n\r\n"))
                    break;
            }

            if (httpMethod.equals("GET")) {
                if (httpQueryString.equals("/")) {
                    sendResponse(200, responseBuffer.toString(), false);
                }
                else {
                    // Drops the leading slash and decodes escapes, so "/my%20song.mp4" becomes "my
                    // song.mp4".
                    String fileName = URLDecoder.decode(httpQueryString.replaceFirst("/", ""));

                    if (fileName != null) {
                        // The name only picks the content type; the body always comes from the
                        // shared buffer.
                        sendResponse(200, fileName, true);
                    }
                    else {

                        sendResponse(404, "<b>The Requested resource not found " +
                                "....Usage: http://127.0.0.1:5000 or http://127.0.0.1:5000/</b>", false);
                    }
                }
            }
            else sendResponse(404, "<b>The Requested resource not found ...." +
                    "Usage: http://127.0.0.1:5000 or http://127.0.0.1:5000/</b>", false);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // Runs on every path, including after errors.
            IOUtils.closeQuietly(socket);
        }
    }

    private void sendResponse(int statusCode, String responseString, boolean isFile) throws Exception {

        String statusLine = null;
        String serverDetails = "Server: Java HTTPServer\r\n";
        String contentLengthLine = null;
        String fileName = null;
        String contentTypeLine = "Content-Type: text/html" + "\r\n";

        // Any code other than 200 is sent as 404.
        if (statusCode == 200)
            statusLine = "HTTP/1.1 200 OK" + "\r\n";
        else
            statusLine = "HTTP/1.1 404 Not Found" + "\r\n";

        if (isFile) {
            fileName = responseString;
            // Uses the buffer's capacity, not how much has arrived so far.
            contentLengthLine = "Content-Length: " + Integer.toString(contentLength) + "\r\n";

            // Any name not ending in .htm or .html is sent as audio/mp4.
            if (fileName != null && (!fileName.endsWith(".htm") && !fileName.endsWith(".html"))) {
                contentTypeLine = "Content-Type: audio/mp4\r\n";
            }
        } else {

            responseString = HttpStreamServer.HTML_START + responseString + HttpStreamServer.HTML_END;
            // The character count matches the bytes sent, since writeBytes writes one byte per
            // character.
            contentLengthLine = "Content-Length: " + responseString.length() + "\r\n";
        }

        outToClient.writeBytes(statusLine);
        outToClient.writeBytes(serverDetails);
        outToClient.writeBytes(contentTypeLine);
        outToClient.writeBytes(contentLengthLine);
        outToClient.writeBytes("Connection: close\r\n");
        // The empty line ends the headers; the body follows.
        outToClient.writeBytes("\r\n");

        if (isFile) {
            streamContent(outToClient);
        }
        else
            outToClient.writeBytes(responseString);


        // Closing the data stream also closes the socket's output.
        if (outToClient != null)
            outToClient.close();
    }

    public int getBytesSent() {
        return bytesSent;
    }

    // Streams the buffered data as it becomes available, waiting while the buffer catches up
    private void streamContent(DataOutputStream out) {
        // sent counts bytes already written, and the buffer's position marks how much of its data
        // is filled.
        int sent = 0;
        int index = 0;
        byte[] workingFile = new byte[1024];
        ByteArrayInputStream instream = new ByteArrayInputStream(source.getData());
        try {

            do {

                int position = source.getPosition();
                int needed = position - sent;
                if (needed > 0) {
                    // At most 1024 bytes per pass: with position 3,000 and sent 2,048, needed is
                    // 952 and all of it is read and written.
                    int size = Math.min(needed, workingFile.length);
                    index = instream.read(workingFile, 0, size);
                    sent += index;
                    out.write(workingFile, 0, index);
                    bytesSent = sent;
                } else {
                    // Waits five seconds when the buffer has nothing new; an interrupt during the
                    // wait ends the loop through the catch.
                    sleep(5000);
                }

            } while (sent != source.getCapacity() && running);

            instream.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(instream);
        }
    }

    @Override
    public void interrupt() {
        // Clears running so the loop stops even when it is not sleeping, then interrupts any sleep
        // in progress.
        running = false;
        super.interrupt();
    }
}
