package unnamed;

import java.io.IOException;

/**
 * The app's network session: active while the MIDlet is in MIDP's Active state.
 */
public class NetworkSession {

    private static volatile boolean active;

    public static void setActive(boolean active) {
        NetworkSession.active = active;
    }

    public static void ensureActive() throws IOException {
        if (!active) {
            throw new IOException("network session not active");
        }
    }
}
