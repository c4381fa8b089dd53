/*
 * Runs HttpTransport and HandlerUI against a local JDK HttpServer on a free port. The handler
 * echoes method, path and body as text, and records each client port and Content-Type. Some paths
 * change the reply: "/slow" delays it, "/304" and "/404" send no body, and "/close" ends the
 * connection. The MIDlet is started in a headless emulator once, so its session is active and its
 * status line receives the transport's messages.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import org.junit.*;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class HttpTransportTest {

    static HttpServer server;
    static HandlerUI ui;
    /**
     * Each distinct remote port is one client socket, so the set size counts the connections used.
     */
    static final Set<Integer> clientPorts = Collections.synchronizedSet(new HashSet<>());
    static volatile String contentType;

    @BeforeClass
    public static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            // The echo is "METHOD path body", e.g. "GET /a " for a GET of /a with no body.
            byte[] out = (x.getRequestMethod() + " " + path + " " + new String(x.getRequestBody().readAllBytes())).getBytes();
            clientPorts.add(x.getRemoteAddress().getPort());
            contentType = x.getRequestHeaders().getFirst("Content-Type");
            // parkNanos(0) returns at once, so only "/slow" waits 500 ms.
            LockSupport.parkNanos(path.equals("/slow") ? 500_000_000 : 0);
            int code = path.equals("/304") ? 304 : path.equals("/404") ? 404 : 200;
            // A length of 0 makes the server end the connection after the body.
            x.sendResponseHeaders(code, path.equals("/close") ? 0 : code == 200 ? out.length : -1);
            x.getResponseBody().write(code == 200 ? out : new byte[0]);
            x.close();
        });
        server.start();
        // Starting the MIDlet runs startApp, which activates NetworkSession and sets
        // HandlerUI.running.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.HandlerUI"});
        ui = (HandlerUI) MIDletBridge.getCurrentMIDlet();
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static ByteSlice get(HttpTransport t, String url) throws IOException {
        t.open(url.startsWith("/") ? url(url) : url);
        t.writeBody(null);
        // The buffer and limit are smaller than the echoed text, yet the assertions expect the
        // whole body back.
        return t.readResponse(new byte[2], 3);
    }

    static String post(HttpTransport t, String path) throws IOException {
        t.open(url(path));
        t.setPostMethod(true);
        t.setHeader("Content-Type", "text/plain");
        t.writeBody("abc".getBytes());
        assertEquals("POST " + path + " abc", t.readResponse(new byte[2], 3).toString());
        return contentType;
    }

    @Test
    public void directGetAndPost() throws Exception {
        assertEquals("GET /a ", get(new HttpTransport(), "/a").toString());
        assertEquals("text/plain", post(new HttpTransport(), "/p"));
    }

    @Test
    public void cachedRequestsShareOneSocketPerHost() throws Exception {
        HttpTransport t = new HttpTransport();
        t.setCached(true);
        clientPorts.clear();
        assertEquals("GET /a ", get(t, "/a").toString());
        assertEquals("text/plain", post(t, "/b"));
        // Two requests to the same host in cached mode are expected to share one socket.
        assertEquals(1, clientPorts.size());
        assertEquals("GET /c ", get(t, url("/c").replace("127.0.0.1", "localhost")).toString());
        assertEquals("GET /close ", get(t, "/close").toString());
        assertEquals("GET /d ", get(t, "/d").toString());
        // Switching the host to "localhost" and the connection ended by "/close" are expected to
        // bring the count of distinct sockets to four.
        assertEquals(4, clientPorts.size());
        // A bare ServerSocket stands in for the host so the test can watch the kept socket;
        // turning caching off is expected to close it, seen as read returning -1 within 5 s.
        try (ServerSocket kept = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            t.open("http://127.0.0.1:" + kept.getLocalPort() + "/");
            Socket peer = kept.accept();
            peer.setSoTimeout(5000);
            t.setCached(false);
            assertEquals(-1, peer.getInputStream().read());
        }
    }

    @Test(timeout = 9000)
    public void statusLengthPortAndReadFullyInBothModes() throws Exception {
        for (boolean cached : new boolean[] {false, true}) {
            HttpTransport t = new HttpTransport(cached);
            // A 304 is expected to give an empty slice, and a 404 a null slice.
            assertEquals(0, get(t, "/304").length);
            assertEquals(304, t.getResponseCode());
            assertEquals(server.getAddress().getPort(), t.getPort());
            assertNull(get(t, "/404"));
            assertEquals(404, t.getResponseCode());
            t = new HttpTransport(cached);
            t.open(url("/abcdef"));
            t.writeBody(null);
            byte[] buf = new byte[12];
            // Only 5 of the 12 echoed bytes are read before the next open; the second reply must
            // still read exactly "GET /abcdef ", so the leftover must not leak into it.
            t.readFully(buf, 0, 5);
            t.open(url("/abcdef"));
            t.writeBody(null);
            t.readFully(buf, 0, 5);
            t.readFully(buf, 5, 7);
            assertEquals("GET /abcdef ", new String(buf));
            assertEquals(12, t.getLength());
        }
    }

    @Test(expected = EOFException.class)
    public void cachedReadFullyPastEndThrows() throws Exception {
        HttpTransport t = new HttpTransport(true);
        get(t, "/short");
        // The echo "GET /short " is 11 bytes, so asking for 99 is expected to throw EOFException.
        t.readFully(new byte[99], 0, 99);
    }

    @Test
    public void cancelStopsRequestAndKeptConnectionGoesOn() throws Exception {
        for (boolean cached : new boolean[] {false, true}) {
            HttpTransport t = new HttpTransport(cached);
            t.open(url("/slow"));
            t.writeBody(null);
            // The cancel comes after 100 ms while the server waits 500 ms; cached mode must return
            // null, and only direct mode may throw instead.
            new Thread(() -> {
                LockSupport.parkNanos(100_000_000);
                t.cancel();
            }).start();
            try {
                assertNull(t.readResponse(new byte[8], 8));
            } catch (IOException e) {
                assertFalse(cached);
            }
        }
        HttpTransport t = new HttpTransport(true);
        clientPorts.clear();
        t.open(url("/unread"));
        t.writeBody(null);
        // Cancelling before reading is expected to leave the cached socket usable, so "/next"
        // still uses the one port.
        t.cancel();
        assertEquals("GET /next ", get(t, "/next").toString());
        assertEquals(1, clientPorts.size());
    }

    @Test(expected = IOException.class)
    public void headersNeedActiveSession() throws Exception {
        HttpTransport t = new HttpTransport();
        t.open(url("/h"));
        ui.pauseApp();
        try {
            // After pauseApp the session is inactive, so setHeader must throw; finally restores it
            // for the other tests.
            t.setHeader("A", "b");
        } finally {
            ui.startApp();
        }
    }

    @Test
    public void appGetShowsRequestAndResponse() throws Exception {
        ui.url.setString(url("/ui"));
        ui.commandAction(ui.get, ui.form);
        // Polls up to 100 times 50 ms, 5 s in all, for the background thread to fill the response.
        for (int i = 0; i < 100 && ui.response.getText().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("200\nGET /ui ", ui.response.getText());
        // The status line holds the request method and URL passed to showRequest during the direct
        // request.
        assertEquals("GET " + url("/ui"), ui.status.getText());
    }
}
