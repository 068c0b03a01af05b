/**
 * create picks a transport from a protocol number: 0 gives SocketClient, 4 gives SocketTransport,
 * and any other value gives an HttpTransport using that number as its mode.
 */
public abstract class Connection {

	public abstract void open(String host, int port);
	
	public abstract boolean send(Object bytes);
	
	public abstract byte[] nextMessage();
	
	public abstract int getState();
	
	public abstract void disconnect();
	
	protected boolean active = false;
	
	public static Connection create(int proto) {
		if (0 == proto) return new SocketClient();
		if (4 == proto) return new SocketTransport();
		return new HttpTransport(proto);
	}
}
