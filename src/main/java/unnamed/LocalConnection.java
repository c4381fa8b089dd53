/*
 * A minimal HTTP/1.0 client over one socket that reuses the socket while the server keeps it
 * alive. open splits the URL into host:port and path, then reopen reads off any pending response,
 * opens a new socket if the last one ended, and resets the method, headers and body.
 * setRequestMethod, setRequestProperty and write collect a request, and send writes it and marks a
 * response as pending. getResponseCode parses the status line and headers, buffers the whole body
 * in memory, and decides whether the socket can be reused. A request must be sent before
 * getResponseCode or getInputStream returns its result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

/** HTTP/1.0 keep-alive requests (no chunked replies) over one socket; each response is read whole. */
public class LocalConnection {

    private SocketConnection socket;
    private DataInputStream in;
    private OutputStream out;
    private String hostPort;
    private String path;
    private String method;
    private StringBuffer properties;
    private byte[] body;
    /**
     * Set by send and cleared by getResponseCode, so each response is parsed exactly once.
     */
    private boolean pending;
    // Until connected, and once the server ends the connection or a response fails.
    private boolean ended = true;
    private int responseCode;
    /**
     * Content-Length of the last response, or -1 if it had none.
     */
    private int length;
    private InputStream bodyStream;

    public void open(String url) throws IOException {
        // With withPort true the host always carries a port, e.g. "example.org:80", so the socket
        // URL is complete.
        String[] urlParts = UrlParser.parseUrl(url, true);
        hostPort = urlParts[1];
        setPath(urlParts[2]);
        reopen();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void reopen() throws IOException {
        try {
            // A response left unread is read now, so the next request gets its own.
            getResponseCode();
        } catch (IOException err) {
        }
        // ended starts true, so the first reopen always opens a socket.
        if (ended) {
            close();
            socket = (SocketConnection) Connector.open("socket://" + hostPort);
            in = socket.openDataInputStream();
            out = socket.openOutputStream();
            ended = false;
        }
        method = "GET";
        properties = new StringBuffer();
        body = null;
    }

    /**
     * Needs a socket, so open must have run first.
     */
    public int getPort() throws IOException {
        return socket.getPort();
    }

    public void setRequestMethod(String method) {
        this.method = method;
    }

    public void setRequestProperty(String key, String value) {
        // Each call adds a raw header line; a repeated key is sent twice, not replaced.
        properties.append(key).append(": ").append(value).append("\r\n");
    }

    public void write(byte[] body) {
        this.body = body;
    }

    public void send() throws IOException {
        StringBuffer head = new StringBuffer(method).append(' ').append(path).append(" HTTP/1.0\r\nHost: ")
                .append(hostPort).append("\r\nConnection: keep-alive\r\n").append(properties);
        if (body != null) {
            head.append("Content-Length: ").append(body.length).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes());
        if (body != null) {
            out.write(body);
        }
        out.flush();
        pending = true;
    }

    public int getResponseCode() throws IOException {
        if (!pending) {
            return responseCode;
        }
        pending = false;
        // Marked ended before parsing, so an exception partway leaves the socket to be replaced at
        // the next reopen.
        ended = true;
        String line = readLine();
        // For "HTTP/1.0 200 OK" the first space is at 8, so the code is read from 9 to 12, giving
        // "200".
        int codeStart = line.indexOf(' ') + 1;
        responseCode = Integer.parseInt(line.substring(codeStart, codeStart + 3));
        length = -1;
        boolean keepAlive = false;
        while ((line = readLine()).length() > 0) {
            int colon = line.indexOf(':');
            String name = line.substring(0, colon);
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(value);
            } else if (name.equalsIgnoreCase("Connection")) {
                // Reuse needs the server to answer with Connection: keep-alive; a later Connection
                // header overrides an earlier one.
                keepAlive = value.equalsIgnoreCase("keep-alive");
            }
        }
        // 204 and 304 carry no body; with no length the body runs until the server closes.
        int remaining = responseCode == HttpConnection.HTTP_NO_CONTENT || responseCode == HttpConnection.HTTP_NOT_MODIFIED ? 0 : length < 0 ? Integer.MAX_VALUE : length;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        // Reads at most 1024 bytes at a time and never past the declared length; with no length,
        // it reads until end of stream.
        while (remaining > 0 && (read = in.read(chunk, 0, Math.min(remaining, chunk.length))) != -1) {
            data.write(chunk, 0, read);
            remaining -= read;
        }
        bodyStream = new ByteArrayInputStream(data.toByteArray());
        // The socket is kept only if the server said keep-alive and every declared byte arrived;
        // with no length, remaining stays above zero, so it ends.
        ended = !keepAlive || remaining > 0;
        return responseCode;
    }

    public int getLength() {
        return length;
    }

    /**
     * With nothing pending this returns the stream of the last response already read.
     */
    public InputStream getInputStream() throws IOException {
        getResponseCode();
        return bodyStream;
    }

    public void close() {
        // Marked ended first so the next reopen opens a fresh socket even if closing fails; close
        // errors are ignored.
        ended = true;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException err) {
        }
    }

    private String readLine() throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        // Every '\r' is dropped; end of stream before '\n' throws EOFException.
        while ((c = in.read()) != '\n') {
            if (c == -1) {
                throw new EOFException();
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
