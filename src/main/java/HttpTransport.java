/*
 * Carries the stream transport's packets over HTTP GET requests, one request for each exchange.
 * beginPacket fills a byte buffer with the token and a tag. encodeBuffer turns the buffer into
 * letters, and sendRequest puts them in the PEACH-DATA header and takes the response as input.
 * connect sends a 0xface packet to get the token and, on failure, shows a form and polls choice
 * until the user answers. flush sends 0xbad packets and disconnect sends a 0xcafe one. In mode 3
 * requests go to serverAddress, with the real host named in X-Online-Host.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class HttpTransport extends StreamTransport implements Runnable, CommandListener {
	/**
	 * Holds the priority of the pressed command: 1 means retry or reconnect, 2 means exit, and -1
	 * means no answer yet. connect polls it while commandAction sets it.
	 */
	private volatile int choice = -1;
	/**
	 * Read from the 0xface reply. beginPacket writes it at the head of every later packet.
	 */
	private int token = 0;
	private String url;
	protected String onlineHost;
	
	private HttpConnection connection;
	private int mode;
	
	private ByteArrayOutputStream buffer = null;
	
	public static String serverAddress = "10.0.0.172:80";
	
	public HttpTransport(int mode) {
		this.mode = mode;
	}
	
	public void commandAction(Command command, Displayable displayable) {
		choice = command.getPriority();
		if (choice == 2) Papaya.exit();
	}
	
	protected boolean connect() {
		String hostAddress = host + ":" + port;
		
		// mode 3 goes through the gateway and names the real host in X-Online-Host
		if (3 == mode) {
			onlineHost = hostAddress;
			url = "http://" + serverAddress;
		}
		else {
			url = "http://" + hostAddress;
		}
		
		while (true) {
			try {
				beginPacket(0xface);
				sendRequest();
				token = input.readInt();
				
				// a reply starting with "<?xm" (in either byte order) is no token; try again
				if (token == 0x3c3f786d || token == 0x6d783f3c) {
					token = 0;
					closeConnection();
					continue;
				}
				
				closeConnection();
				return true;
			}
			catch (SecurityException e) {
				Form form;
				(form = new Form("User cancel the connection")).append("Are you sure to disconnect from the network and exit?");
				form.setCommandListener(this);
				form.addCommand(new Command("Reconnect", Command.OK, 1));
				form.addCommand(new Command("Exit", Command.CANCEL, 2));
				Papaya.display.setCurrent(form);
				
				while (choice == -1) {
					try { Thread.sleep(100); }
					catch (Exception ignored) {}
				}
				
				Papaya.display.setCurrent(Papaya.mainScreen);
				
				if (choice == 2) {
					state = 0;
					Papaya.exit();
					return false;
				}
				
				// Resetting to -1 makes the next failure wait for a fresh answer rather than reuse
				// this one.
				choice = -1;
			}
			catch (Exception e) {
				closeConnection();
				// Once the link is no longer active, a failure returns at once without asking the
				// user.
				if (!active) return false;
				 
				Form form;
				(form = new Form("Connecting failed")).append("Reason: " + e.toString());
				form.setCommandListener(this);
				form.addCommand(new Command("Retry", Command.OK, 1));
				form.addCommand(new Command("Exit", Command.CANCEL, 2));
				Papaya.display.setCurrent(form);

				while (choice == -1) {
					try { Thread.sleep(100); }
					catch (Exception ignored) {}
				}
				
				Papaya.display.setCurrent(Papaya.mainScreen);

				if (choice == 2) {
					return false;
				}
				
				choice = -1;
			}
		}
	}
	/**
	 * Closes output and drops buffer, so beginPacket must run again before the next packet can be
	 * encoded.
	 */
	protected final String encodeBuffer() throws IOException {
		output.flush();
		output.close();
		output = null;
		
		byte[] packet = buffer.toByteArray();
		buffer.close();
		buffer = null;
		
		// each byte becomes two letters in the range 'A'..'P'
		byte[] encoded = new byte[packet.length << 1];
		for (int i = 0, p = 0; i < packet.length; i++) {
			encoded[p ++] = (byte)((packet[i] >> 4 & 0xf) + 65);
			encoded[p ++] = (byte)((packet[i] & 0xf) + 65);
		}
		
		return new String(encoded);
	}
	
	protected void sendRequest() throws IOException {
		String data = encodeBuffer();
		connection = (HttpConnection)Connector.open (
			url, Connector.READ_WRITE, true);
		connection.setRequestMethod(HttpConnection.GET);

		if (3 == mode) connection.setRequestProperty("X-Online-Host", onlineHost);
		
		connection.setRequestProperty("PEACH-DATA", data);
		
		// Requesting the status moves the connection out of setup, so the headers go out before
		// the reply stream is opened.
		connection.getResponseCode();
		input = connection.openDataInputStream();
	}
	
	protected void closeConnection() {
		try {
			input.close();
			input = null;
		}
		catch (Exception e) {
		}
		
		try {
			connection.close();
			connection = null;
			Thread.sleep(100);
		}
		catch (Exception e) {
		}
	}

	private void beginPacket(int tag) throws IOException {
		if (buffer != null) {
			try {
				buffer.close();
				buffer = null;
			}
			catch (Exception e) {
			}
		}
		buffer = new ByteArrayOutputStream(128);
		output = new DataOutputStream(buffer);
  		output.writeInt(token);
  		output.writeInt(tag);
	}
	
	/**
	 * Starts a 0xbad packet, then the parent writes at most one queued message and the zero
	 * terminator into it. receive encodes and sends the packet.
	 */
	protected final void flush() throws IOException {
		beginPacket(0xbad);
		super.flush();
	}
	
	/**
	 * Errors are swallowed here, and the connection is closed whether or not the exchange
	 * succeeded.
	 */
	protected final void receive() {
		try {
			sendRequest();
			super.receive();
		}
		catch (Exception e) {
		}
		closeConnection();
	}
	
	/**
	 * While the run loop is active (state 2), this only sets state 3, so the loop ends and calls
	 * disconnect again. That second call sends the 0xcafe packet. States other than 2 and 3 return
	 * without sending.
	 */
	public final void disconnect() {
		if (state == 2) {
			state = 3;
			return;
		}
			
		if (state != 3) return;
		
		try {
			beginPacket(0xcafe);
			sendRequest();
			closeConnection();
		}
		catch (Exception e) {
			closeConnection();
		}		
		super.disconnect();
		state = 0;
	}
}
