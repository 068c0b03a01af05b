import javax.microedition.lcdui.Canvas;

/**
 * The link to the server as the main screen holds it: the connection, the session, the web host
 * and path the session works on, and whether the link is down.
 */
public abstract class Session extends Canvas {
	static Session current;
	Connection connection;
	String sessionId;
	String host;
	String path;
	boolean offline = false;

	Session() {
		// The last Session built becomes current; building another one replaces it.
		current = this;
	}

	/**
	 * The link broke; the main screen shows it until the link is up again.
	 */
	void goOffline() {
		offline = true;
		repaint();
	}

	/**
	 * The server ended the session: it is signed out and the link is opened anew.
	 */
	void disconnect() {
		// Only the session id is dropped here. The connection and host stay as they are for the
		// new link.
		sessionId = null;
		goOffline();
	}
}
