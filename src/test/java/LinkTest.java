import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * The start and the link: the MIDlet starts on the JAD's settings, shows the start page and
 * signs in over its link; every transport carries messages both ways.
 */
public class LinkTest {

	static void signIn(String name, String password) throws Exception {
		Phone.focus("myname");
		Phone.press(Canvas.FIRE);
		Phone.answer(name);
		Phone.focus("password");
		Phone.press(Canvas.FIRE);
		Phone.answer(password);
		Phone.focus("signin");
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void startsOnTheStartPageAndSignsInOverTheLink() throws Exception {
		AppMain app = Phone.boot();
		// Phone.boot writes the booted server's port into the JAD, so the start URL carries that
		// port.
		assertEquals("http://127.0.0.1:" + Phone.port + "/index.html", ((HtmlPage)app.screens.elementAt(0)).currentUrl);
		// Makes the start page active so focus and key presses reach it.
		app.activeIndex = 0;
		String before = app.sessionId;
		signIn("alice", "secret");
		// The session id must differ from the one before sign-in, so an earlier session cannot
		// satisfy the wait.
		Phone.await(() -> "alice".equals(app.userName) && app.sessionId != null && !app.sessionId.equals(before));
		Phone.awaitSignIn();
		assertEquals("127.0.0.1:" + Phone.port, app.host);
		assertEquals(app.sessionId, app.userSid);
		assertEquals("+44 7700900002", app.userPhone2);
		assertEquals(3, app.primaryValue);
	}

	/** Signs in as bob through transport n and returns the reply. */
	static Vector signInThrough(int transport) throws Exception {
		Phone.boot();
		// The HTTP transport sends to this address, so it must name the booted server before
		// transport 4 opens.
		HttpTransport.serverAddress = "127.0.0.1:" + Phone.port;
		Connection link = Connection.create(transport);
		link.open("127.0.0.1", Phone.port);
		// Checked right after open, so open has finished connecting when it returns; 2 is the
		// state boot waits for before using the link.
		assertEquals(2, link.getState());
		assertTrue(link.send(signInMessage("bob", "hunter2")));
		Vector[] reply = new Vector[1];
		Phone.await(() -> {
			byte[] bytes = link.nextMessage();
			if (bytes != null) reply[0] = (Vector)ByteUtil.deserialize(bytes);
			// Replies with other codes are read and skipped; only code 0 ends the wait.
			return reply[0] != null && ((Integer)reply[0].elementAt(0)).intValue() == 0;
		});
		link.disconnect();
		return reply[0];
	}

	static Vector signInMessage(String name, String password) {
		Md5Digest md5 = new Md5Digest();
		// password.length() counts characters, so the whole input is hashed only where each
		// character is one byte, as with these ASCII passwords.
		Md5Digest.updateFrom(md5, password.getBytes(), password.length());
		Vector message = new Vector();
		message.addElement(new Integer(0));
		message.addElement(name);
		message.addElement(md5.hexDigest());
		return message;
	}

	@Test
	public void everyTransportCarriesMessagesBothWays() throws Exception {
		// Element 6 of the sign-in reply is the signed-in user's name.
		for (int transport : new int[] {0, 1, 3, 4}) assertEquals("bob", signInThrough(transport).elementAt(6));
	}

	@Test
	public void aBrokenLinkGoesOfflineAndReportsWhenItIsBack() throws Exception {
		Phone.boot();
		int port = Phone.freePort();
		StubServer first = new StubServer(port, Phone.data.toFile());
		first.start();
		Connection link = Connection.create(0);
		link.open("127.0.0.1", port);
		// Stopping the server closes the stream, after which the reader drops the link to state 0.
		Phone.await(() -> link.getState() == 2);
		first.stop();
		// the reader sees the end of the stream
		Phone.await(() -> link.getState() == 0);

		java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
		java.io.PrintStream out = System.out;
		// The app logs its reports to standard output, which is captured here and restored in
		// finally for the other tests.
		System.setOut(new java.io.PrintStream(log, true));
		try {
			new StubServer(port, Phone.data.toFile()).start();
			// a message sent while down links anew to the same host
			Vector keepAlive = new Vector();
			keepAlive.addElement(new Integer(9999));
			// Sending while the link is down makes it link anew; the test passes once a read error
			// report is logged.
			link.send(keepAlive);
			Phone.await(() -> log.toString().contains("app reports: read error:"));
		}
		finally {
			System.setOut(out);
			link.disconnect();
		}
	}

	@Test
	public void aRestartedServerEndsTheSessionOfAnHttpLink() throws Exception {
		Phone.boot();
		int port = Phone.freePort();
		StubServer first = new StubServer(port, Phone.data.toFile());
		first.start();
		HttpTransport.serverAddress = "127.0.0.1:" + port;
		Connection link = Connection.create(4);
		link.open("127.0.0.1", port);
		assertEquals(2, link.getState());
		first.stop();
		// Leaves the port closed for a while before a fresh server takes it.
		Thread.sleep(500);
		new StubServer(port, Phone.data.toFile()).start();
		// the socket is opened anew and the unknown token answered with -1
		Phone.await(() -> link.getState() == 0);
		HttpTransport.serverAddress = "127.0.0.1:" + Phone.port;
	}

	@Test(timeout = 10000)
	public void aReplyThatEndsInItsHeaderFailsTheLink() throws Exception {
		Phone.boot();
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Reads request lines up to the blank line that ends the header, then sends a reply
			// cut off inside its header and closes the socket.
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!request.readLine().isEmpty()) ;
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-".getBytes());
				}
				catch (Exception e) {
				}
			}).start();
			HttpTransport.serverAddress = "127.0.0.1:" + server.getLocalPort();
			Connection link = Connection.create(4);
			link.open("127.0.0.1", server.getLocalPort());
			// The truncated reply must leave the link down (state 0) when open returns; the 10 s
			// timeout fails the test if open hangs.
			assertEquals(0, link.getState());
		}
		finally {
			HttpTransport.serverAddress = "127.0.0.1:" + Phone.port;
		}
	}
}
