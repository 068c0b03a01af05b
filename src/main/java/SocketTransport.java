import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * HTTP over a raw socket: the request is written by hand and the reply header is parsed here, then
 * the body is exposed through the inherited input stream.
 */
public final class SocketTransport extends HttpTransport {
	private SocketConnection socket;
	private DataInputStream in;
	private DataOutputStream out;
	
	public SocketTransport() {
		// Mode 3 makes connect() route through serverAddress and name the real host in
		// X-Online-Host.
		super(3);
	}
	
	protected final boolean connect() {
		try {
			openSocket();
			// Streams must be open before super.connect(), because it sends the first request
			// through sendRequest() on them.
			return super.connect();
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void openSocket() throws IOException {
		if (socket != null) socket.close();
		socket = (SocketConnection)Connector.open("socket://" + serverAddress, Connector.READ_WRITE, true);
		in = socket.openDataInputStream();
		out = socket.openDataOutputStream();
	}
	
	/**
	 * A request that fails drops the socket, and the next one opens a new socket, as the other
	 * HTTP modes open a connection for each request.
	 */
	protected final void sendRequest() throws IOException {
		if (socket == null) openSocket();
		try {
			request();
		}
		catch (IOException e) {
			socket.close();
			socket = null;
			throw e;
		}
	}
	
	private void send(String text) throws IOException {
		out.write(text.getBytes());
	}
	
	protected final void closeConnection() {
		// Only the per-reply body stream is closed; the socket stays open for the next keep-alive
		// request.
		try { input.close(); }
		catch (IOException e) {
		}
	}
	
	/**
	 * Reads exactly len bytes in blocks of at most 4096; a negative length is rejected, and a
	 * stream that ends early throws from readFully.
	 */
	private byte[] readBytes(int len) throws IOException {
		if (len < 0) throw new IOException("Invalid length: " + len);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		byte[] bs = new byte[Math.min(len, 4096)];
		while (len > 0) {
			int n = Math.min(len, bs.length);
			in.readFully(bs, 0, n);
			bOut.write(bs, 0, n);
			len -= n;
		}
		return bOut.toByteArray();
	}
	
	private byte[] readChunked() throws IOException {
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		StringBuffer buf = new StringBuffer();

		while (true) {
			// Collects one size line up to "\r" and drops the "\n" that follows it.
			buf.setLength(0);
			while (true) {
				char ch = (char)in.readUnsignedByte();
				if (ch == '\r') {
					in.read();
					break;
				}
				buf.append(ch);
			}
			// The hex size; a size of 0 ends the body.
			int len = Integer.valueOf(buf.toString().trim(), 16).intValue();
			if (len == 0) break;
			
			byte[] bs = readBytes(len);
			// The "\r\n" after each chunk's data is read here, before the next size line.
			in.read();
			in.read();
			bOut.write(bs);
		}
		
		// the blank line that ends the body
		in.read();
		in.read();
		bOut.flush();
		bOut.close();
		return bOut.toByteArray();
	}
	
	private void request() throws IOException {
		send("GET / HTTP/1.1\r\n");
		send("X-Online-Host: " + onlineHost + "\r\n");
		send("User-Agent: Nokia/6600 MIDP2/CLDC1.0\r\n");
		send("Host: " + serverAddress + "\r\n");
		send("PEACH-DATA: " + encodeBuffer() + "\r\n");
		send("Connection: Keep-Alive\r\n");
		send("\r\n");
		out.flush();
		
		StringBuffer buf = new StringBuffer();
		
		// read header
		while (true) {
			// Reads until a blank line; each byte is taken as one char, so the header is read as
			// single-byte text. A stream that ends first throws.
			char ch = (char)in.readUnsignedByte();
			buf.append(ch);
			if (ch == '\r') {
				buf.append((char)in.readUnsignedByte());
				ch = (char)in.readUnsignedByte();
				buf.append(ch);
				if (ch == '\r') {
					buf.append((char)in.readUnsignedByte());
					break;
				}
			}
		}
		
		int pos, start;
		String header = buf.toString().toLowerCase();
		pos = header.indexOf(" ") + 1;
		start = pos;
		// the status code lies between the first two spaces that are more than one character apart
		while (pos - start < 2) {
			start = pos;
			pos = header.indexOf(" ", start);
		}
		String code = header.substring(start, pos);
		int errorCode = Integer.valueOf(code.trim()).intValue();
		
		if (errorCode != 200) {
			String message = "";
			// On a non-200 reply the exception message is the reason phrase up to the end of the
			// status line.
			int lineEnd = header.indexOf('\r');
			if (lineEnd != -1) message = header.substring(pos, lineEnd).trim();
			throw new IOException(message);
		}
		
		// read content
		byte[] bytes;
		// A content-length header gives a fixed-size body; without it the body is read as chunked.
		pos = header.indexOf("content-length");
		if (pos != -1) {
			int colon = header.indexOf(":", pos);
			int lineEnd = header.indexOf("\r\n", pos);
			int length = Integer.valueOf(header.substring(colon + 1, lineEnd).trim()).intValue();
			bytes = readBytes(length);
		}
		else bytes = readChunked();

		// The body is buffered fully so the base class reads from memory, not the socket.
		input = new DataInputStream(new ByteArrayInputStream(bytes));
	}
}
