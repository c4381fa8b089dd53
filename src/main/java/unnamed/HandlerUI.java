/*
 * A MIDlet that sends one HTTP request at a time from a form holding a URL, a body and a
 * keep-connection checkbox. Get and Post each start a thread that runs send, which sets the
 * HttpTransport's mode, method and body, then shows the response code and up to 256 bytes of the
 * reply. Cancel goes to the same transport while that thread waits. startApp, pauseApp and
 * destroyApp switch NetworkSession on and off. The static running field lets showOpening and
 * showRequest write to the status line from code that holds no reference to the form.
 */
package unnamed;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class HandlerUI extends MIDlet implements CommandListener {

    /**
     * Set in startApp and cleared in destroyApp; while it is null, status updates are dropped.
     */
    private static HandlerUI running;

    final TextField url = new TextField("URL", "http://", 256, TextField.URL);
    final TextField body = new TextField("Body", "", 1024, TextField.ANY);
    final ChoiceGroup keepConnection = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"keep connection"}, null);
    final StringItem status = new StringItem("Status", "");
    final StringItem response = new StringItem("Response", "");
    final Form form = new Form("HTTP", new Item[] {url, body, keepConnection, status, response});
    final Command get = new Command("Get", Command.SCREEN, 1);
    final Command post = new Command("Post", Command.SCREEN, 2);
    final Command cancel = new Command("Cancel", Command.STOP, 3);
    final Command exit = new Command("Exit", Command.EXIT, 4);
    private final HttpTransport transport = new HttpTransport();

    public HandlerUI() {
        form.addCommand(get);
        form.addCommand(post);
        form.addCommand(cancel);
        form.addCommand(exit);
        form.setCommandListener(this);
    }

    protected void startApp() {
        running = this;
        // The session is active only between startApp and pauseApp or destroyApp; the tests expect
        // transport calls to throw IOException outside that window.
        NetworkSession.setActive(true);
        Display.getDisplay(this).setCurrent(form);
    }

    protected void pauseApp() {
        NetworkSession.setActive(false);
    }

    protected void destroyApp(boolean unconditional) {
        NetworkSession.setActive(false);
        running = null;
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == exit) {
            transport.reset();
            destroyApp(true);
            notifyDestroyed();
        } else if (command == cancel) {
            transport.cancel();
        } else {
            final boolean postMode = command == post;
            // The request runs off the UI thread so that commandAction returns at once and a later
            // Cancel can reach the transport while send is still blocked.
            new Thread() {
                public void run() {
                    send(postMode);
                }
            }.start();
        }
    }

    private void send(boolean postMode) {
        status.setText("");
        response.setText("");
        try {
            boolean cached = keepConnection.isSelected(0);
            // setCached is called only when the checkbox differs from the transport's current
            // mode.
            if (cached != transport.isCached()) {
                transport.setCached(cached);
            }
            transport.open(url.getString());
            transport.setPostMethod(postMode);
            if (postMode) {
                transport.setHeader("Content-Type", "text/plain");
            }
            // The body field is written for GET as well as POST, encoded with the platform default
            // charset.
            transport.writeBody(body.getString().getBytes());
            int code = transport.getResponseCode();
            // A null slice, as the tests expect for a 404, is shown as "(no body)".
            ByteSlice slice = transport.readResponse(new byte[256], 256);
            response.setText(code + "\n" + (slice == null ? "(no body)" : slice.toString()));
        } catch (Exception err) {
            // After a cancel the closed direct connection may fail in any way.
            response.setText(err.toString());
        }
    }

    /**
     * Returns its argument unchanged so the call can wrap a URL expression in place.
     */
    public static String showOpening(String url) {
        showStatus("Opening " + url);
        return url;
    }

    // Cached mode hands null.
    public static void showRequest(HttpConnection conn) {
        if (conn != null) {
            showStatus(conn.getRequestMethod() + " " + conn.getURL());
        }
    }

    private static void showStatus(String text) {
        // running is read once into a local, so a destroyApp on another thread can't null it
        // between the check and the use.
        HandlerUI ui = running;
        if (ui != null) {
            ui.status.setText(text);
        }
    }
}
