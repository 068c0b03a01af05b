/*
 * Runs a polling message link over the input and output streams a subclass sets up in connect.
 * open connects and starts run on a new thread. run waits up to timeout for an outgoing message,
 * then calls flush to write at most one and receive to read length-prefixed replies into inbox.
 * send queues into outbox and nextMessage takes from inbox. state is 0 when closed, 1 while
 * connecting, 2 while running and 3 while stopping.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

public abstract class StreamTransport extends Connection implements Runnable {
	
	protected Vector inbox = new Vector();
	private Vector outbox = new Vector();
	
	protected DataInputStream input;
	protected DataOutputStream output;
	
	protected String host;
	protected int port;
	
	protected int state = 0;
	protected boolean running = false;
	private int timeout = 2000;
	
	protected abstract boolean connect();
	
	/**
	 * Example: message A is written and inFlight becomes 1. A reply starting with the marker drops
	 * inFlight to 0, so A stays at the head of outbox and is sent again. Otherwise the next flush
	 * removes A.
	 */
	private int inFlight = 0;
	
	protected void flush() throws IOException {
		if (inFlight > 0) {
			while (inFlight > 0 && outbox.size() > 0) {
				outbox.removeElementAt(0);
				inFlight --;
			}
			inFlight = 0;
		}
		
		if (outbox.size() > 0) {
			Object bytes = outbox.elementAt(0);
			output.writeInt(ByteUtil.sizeOf(bytes));
			ByteUtil.write(output, bytes);
			inFlight ++;
		}
		
		// A zero length ends the packet.
		output.writeInt(0);
		output.flush();
	}
	
	protected void receive() throws IOException, InterruptedException {  // without timeout
		byte[] buffer = new byte[4];
		int len;
		
		while (true) {
			// Timeouts count partial bytes and are retried after a short sleep; an end of stream throws.
			for (len = 0; len < 4; ) {
				int count;
				try { count = input.read(buffer, len, 4 - len); }
				catch (InterruptedIOException e) {
					count = e.bytesTransferred;
					if (count < 0) count = 0;
				}
				if (count == -1) throw new IOException("end of stream");
				len += count;
				if (len != 4) Thread.sleep(100);
			}
			
			// Big-endian: the bytes 00 00 01 00 give a length of 256.
			int length = (buffer[3] & 0xff) | ((buffer[2] & 0xff) << 8) |
				((buffer[1] & 0xff) << 16) | ((buffer[0] & 0xff) << 24);
			
			// a reply starting with "<?xm" ends this batch
			if (length == 0x3c3f786d) {
				if (inFlight > 0) inFlight --;
				break;
			}
			
			// A length of -1 closes the session: both queues are cleared, state becomes 3 and the
			// session is disconnected.
			if (length == -1) {
				state = 3;
				inbox.removeAllElements();
				outbox.removeAllElements();
				Session.current.disconnect();
				return;
			}

			if (length == 0) break;
			if (length < 0) throw new IOException("Invalid message length: " + length);
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			// The read buffer is capped at 4096 bytes, so a large length is read in several
			// passes.
			buffer = new byte[Math.min(length, 4096)];
			int remaining = length;
			while (remaining > 0) {
				int count;
				try { count = input.read(buffer, 0, Math.min(remaining, buffer.length)); }
				catch (InterruptedIOException e) {
					count = e.bytesTransferred;
					if (count < 0) count = 0;
				}
				if (count == -1) throw new IOException("end of stream");
				if (count > 0) {
					message.write(buffer, 0, count);
					remaining -= count;
				}
				if (remaining > 0) Thread.sleep(100);
			}
			inbox.addElement(message.toByteArray());
			// Restores the 4-byte buffer for the next length prefix.
			buffer = new byte[4];
		}
	}
	
	public void run() {
		state = 2;
		running = true;
		
		while (state == 2) {
			try {
				long timer = System.currentTimeMillis();
				while (0 == outbox.size()) {
					// Waits at most timeout (2000 ms) in 50 ms steps, so an empty outbox still
					// exchanges a packet about every two seconds.
					if ((System.currentTimeMillis() - timer) >= timeout) break;
					
					try { Thread.sleep(50); }
					catch (Exception w) {}
				}
				
				flush();
				receive();
				Thread.yield();
			}
			catch (Throwable e) {
				// a broken stream ends the link
				state = 3;
			}
		}
		disconnect();
		state = 0;
		running = false;
	}
	
	public final void open(String host, int port) {
		disconnect();
		this.host = host;
		this.port = port;
		state = 1;
		
		if (connect()) {
			state = 2;
			(new Thread(this)).start();

			// For SocketClient, a second run thread is started once the first has set running.
			if (this instanceof SocketClient) {
				while (!running) {
					try { Thread.sleep(100); }
					catch (InterruptedException e) {}
				}
				new Thread(this).start();
			}
		}
		else state = 0;	
	}
	
	public final int getState() {
		return state;
	}
	
	public boolean send(Object message) {
		// A closed link is reopened with the last host and port.
		if (state == 0) this.open(host, port);
		if (state != 2) return false;
		
		// A null message asks whether anything is still queued.
		if (null == message) {
			return outbox.size() > 0;
		}
		
		try {
			outbox.addElement(message);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public final byte[] nextMessage() {
		if (state != 2) return null;
		
		try {
			if (state != 2 || inbox.size() == 0) return null;
			byte[] bytes = (byte[])inbox.elementAt(0);
			inbox.removeElementAt(0);
			return bytes;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	public void disconnect() {
		if (state == 0) return;
		
		try {
			state = 3;
			try { input.close(); }
			catch (Exception e) {}
			try { output.close(); }
			catch (Exception e) {}
			input = null;
			output = null;
			inbox.removeAllElements();
			outbox.removeAllElements();
		}
		catch (Exception e) {
		}
	}
}
