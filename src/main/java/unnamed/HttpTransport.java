/*
 * Runs one HTTP request at a time, either over a LocalConnection that is kept and reused (cache
 * mode) or over a fresh MIDP HttpConnection per request, and dispatches each call on useCache.
 * Callers open a URL, may set the method and headers, write the body, then read the reply with
 * readResponse or readFully. The volatile canceled flag lets cancel come from another thread: open
 * clears it, and the write and read steps check it between blocking calls. In direct mode the
 * previous streams and connection are closed before each open and on cancel.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpTransport {

    private HttpConnection httpConnection;
    /**
     * Set only in cache mode; hostPort records the host it was opened for, so a later open to the
     * same host can reuse it.
     */
    private LocalConnection localConnection;
    private DataInputStream dataIs;
    private boolean useCache;
    private String hostPort;
    /**
     * Remembered so writeBody knows whether a body is sent.
     */
    private boolean postMode;
    private volatile boolean canceled;

    public HttpTransport() {
    }

    public HttpTransport(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * In direct mode cancel already closes the streams; cache mode also drops the local connection
     * so the next open builds a new one.
     */
    public void reset() {
        cancel();
        if (useCache) {
            closeLocalConnection();
        }
    }

    public void open(String url) throws IOException {
        canceled = false;
        // Index 1 is used below as the host key and index 2 as the path.
        String[] urlParts = UrlParser.parseUrl(url, false);
        if (useCache) {
            // the local connection is only reused while the host stays the same
            if (!TextUtil.hasText(hostPort) || !TextUtil.hasText(urlParts[1]) || !hostPort.equals(urlParts[1])) {
                closeLocalConnection();
            }
            if (localConnection == null) {
                localConnection = new LocalConnection();
                hostPort = urlParts[1];
                localConnection.open(url);
            } else {
                // Same host: only the path changes and the kept connection is reopened.
                localConnection.setPath(urlParts[2]);
                localConnection.reopen();
            }
        } else {
            // Closing first also clears dataIs, so readFully never continues a previous response's
            // stream.
            closeStreams();
            httpConnection = (HttpConnection) Connector.open(HandlerUI.showOpening(UrlParser.buildUrl("http", urlParts[1] + urlParts[2], null)));
        }
        HandlerUI.showRequest(httpConnection);
    }

    public void cancel() {
        this.canceled = true;
        if (!useCache) {
            closeStreams();
        }
    }

    public void setCached(boolean useCache) {
        // Reset runs under the old mode, so the connection of that mode is released before
        // switching.
        reset();
        this.useCache = useCache;
    }

    public boolean isCached() {
        return useCache;
    }

    /**
     * Requires a prior open; otherwise the field for the current mode is null.
     */
    public int getPort() throws IOException {
        if (useCache) {
            return localConnection.getPort();
        } else {
            return httpConnection.getPort();
        }
    }

    public void setPostMethod(boolean postMode) throws IOException {
        this.postMode = postMode;
        if (useCache) {
            localConnection.setRequestMethod(postMode ? "POST" : "GET");
        } else {
            httpConnection.setRequestMethod(postMode ? HttpConnection.POST : HttpConnection.GET);
        }
    }

    public void setHeader(String key, String value) throws IOException {
        NetworkSession.ensureActive();
        if (useCache) {
            localConnection.setRequestProperty(key, value);
        } else {
            httpConnection.setRequestProperty(key, value);
        }
        HandlerUI.showRequest(httpConnection);
    }

    /**
     * Cache mode always calls send, writing the body only for POST; direct mode does nothing for
     * GET, since HttpConnection sends the request when the response is first queried.
     */
    public void writeBody(byte[] body) throws IOException {
        if (useCache) {
            if (postMode) {
                localConnection.write(body);
            }
            localConnection.send();
        } else if (postMode) {
            OutputStream opStr = null;
            try {
                opStr = httpConnection.openOutputStream();
                // Opening the stream can block, so cancel is checked before writing; the finally
                // block still closes the stream.
                if (canceled) {
                    return;
                }
                opStr.write(body);
            } finally {
                if (opStr != null) {
                    try {
                        opStr.close();
                    } catch (IOException err) {
                    }
                }
            }
        }
    }

    public InputStream getInputStream() throws IOException {
        return useCache ? localConnection.getInputStream() : httpConnection.openInputStream();
    }

    public int getLength() {
        return useCache ? localConnection.getLength() : (int) httpConnection.getLength();
    }

    public int getResponseCode() throws IOException {
        return useCache ? localConnection.getResponseCode() : httpConnection.getResponseCode();
    }

    /**
     * Reads the whole response body into the buffer, growing it by capacityStep when full.
     * Returns null on cancel or unexpected status; a 304 yields an empty slice.
     */
    public ByteSlice readResponse(byte[] buf, int capacityStep) throws IOException {
        InputStream is = null;
        // Starts unbounded so an unknown length (getLength of zero or less) reads until end of
        // stream.
        int remaining = Integer.MAX_VALUE;
        int len = 0;
        try {
            int rc = getResponseCode();
            if (canceled) {
                return null;
            }
            if (rc == HttpConnection.HTTP_OK) {
                is = getInputStream();
                int tmpRem = getLength();
                if (tmpRem > 0) {
                    remaining = tmpRem;
                }
                if (canceled) {
                    return null;
                }
                while (remaining > 0) {
                    // With a 4096-byte buffer full after 4096 bytes, it grows by capacityStep
                    // before reading on.
                    if (buf.length <= len) {
                        buf = TextUtil.grow(buf, capacityStep);
                    }
                    while (remaining > 0 && buf.length > len && !canceled) {
                        // Never asks for more than the bytes still expected or the free space
                        // left.
                        int read = is.read(buf, len, Math.min(remaining, buf.length - len));
                        if (read == -1) {
                            remaining = 0;
                            break;
                        }
                        remaining -= read;
                        len += read;
                    }
                    // A cancel mid-read exits here and the bytes read so far are still returned as
                    // a slice.
                    if (canceled) {
                        break;
                    }
                }
            } else if (rc != HttpConnection.HTTP_NOT_MODIFIED) {
                return null;
            } else {
                // A 304 returns a slice with a null buffer and length zero.
                buf = null;
                len = 0;
            }
        } finally {
            // In cache mode the stream belongs to LocalConnection and stays open.
            if (!useCache && is != null) {
                try {
                    is.close();
                } catch (IOException err) {
                }
            }
        }
        return new ByteSlice(buf, 0, len);
    }

    /**
     * Reads exactly length bytes or throws EOFException; in direct mode dataIs stays open between
     * calls, so consecutive reads continue where the last stopped.
     */
    public void readFully(byte[] rcvBuf, int offset, int length) throws IOException {
        if (useCache) {
            InputStream is = localConnection.getInputStream();
            int read = 0;
            while (read < length) {
                int count = is.read(rcvBuf, offset + read, length - read);
                if (count == -1) {
                    throw new EOFException();
                }
                read += count;
            }
        } else {
            dataIs = dataIs == null ? httpConnection.openDataInputStream() : dataIs;
            dataIs.readFully(rcvBuf, offset, length);
        }
    }

    private void closeLocalConnection() {
        if (localConnection != null) {
            localConnection.close();
        }
        localConnection = null;
    }

    private void closeStreams() {
        if (dataIs != null) {
            try {
                dataIs.close();
            } catch (IOException err) {
            }
        }
        dataIs = null;
        if (httpConnection != null) {
            try {
                httpConnection.close();
            } catch (IOException err) {
            }
        }
        httpConnection = null;
    }
}
