/*
 * Stand-in for the app's server, for running and testing on one machine. One loopback port
 * serves the framed socket protocol (transport 0), the HTTP packet protocol with tokens
 * (transports 1-4, as the gateway too) and plain HTTP for the web pages in DATA/site (a path
 * that is no file answers a page listing the fields it got). It does the work from its input:
 * users from DATA/users.txt, one "name|password|phone1|phone2|first|last|iphone|callphoneA|
 * callphoneB|actcode|level" a line; friends are the other users, online while signed in; chat
 * lines go to the named peer; a menu of the scripts in DATA/scripts with their resources from
 * DATA/resources; 72 answers the sum of its integer arguments; uploads are kept in
 * DATA/site/uploads; phone books in DATA/books.
 *
 *   java -cp target/classes StubServer PORT DATA
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StubServer {
	final int port;
	final File data;
	final String webHost;
	final Map<Integer, Client> tokens = new HashMap<>();
	final List<Client> clients = new ArrayList<>();
	final Map<String, Set<Client>> playing = new HashMap<>();
	final Map<String, Integer> colours = new HashMap<>();
	static final Integer[] PALETTE = {0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff,
		0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0x808080, 0xc0c0c0};
	static final String[] COLOUR_NAMES = {"Black", "White", "Red", "Green", "Blue", "Yellow", "Magenta", "Cyan",
		"Maroon", "Dark green", "Navy", "Olive", "Purple", "Teal", "Grey", "Silver"};
	private final Random random = new Random();
	private ServerSocket server;
	private Thread accept;
	private final List<Socket> sockets = new ArrayList<>();

	/** One linked app: the messages waiting for it and the user signed in on it. */
	class Client {
		final LinkedList<Object> outbox = new LinkedList<>();
		String user;
		String sid;
		long signedIn;

		synchronized void send(Object... message) {
			outbox.add(new Vector<>(Arrays.asList(message)));
			notifyAll();
		}

		synchronized Object next(long wait) throws InterruptedException {
			if (outbox.isEmpty() && wait > 0) wait(wait);
			return outbox.poll();
		}
	}

	StubServer(int port, File data) {
		this.port = port;
		this.data = data;
		this.webHost = "127.0.0.1:" + port;
	}

	public static void main(String[] args) throws Exception {
		new StubServer(Integer.parseInt(args[0]), new File(args[1])).start().join();
	}

	Thread start() throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		log("listening on " + webHost);
		accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
				catch (IOException e) {
					// closed
				}
			}
		});
		accept.start();
		return accept;
	}

	/** Stops listening and drops every link, as a server that goes away does; the port is free on return. */
	void stop() throws IOException, InterruptedException {
		server.close();
		accept.join();
		synchronized (sockets) {
			for (Socket socket : sockets) socket.close();
		}
	}

	static void log(String text) {
		System.out.println("[server] " + text);
		System.out.flush();
	}

	private void serve(Socket socket) {
		synchronized (sockets) {
			sockets.add(socket);
		}
		try (Socket s = socket) {
			PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			// an HTTP client speaks first; a socket client may wait for the server
			int first = 0;
			s.setSoTimeout(500);
			try {
				if ((first = in.read()) == -1) return;
				in.unread(first);
			}
			catch (SocketTimeoutException e) {
				// a quiet socket client
			}
			s.setSoTimeout(0);
			if (Character.isLetter(first)) serveHttp(in, out);
			else serveSocket(new DataInputStream(in), new DataOutputStream(out));
		}
		catch (Exception e) {
			// the peer went away
		}
	}

	// ---- transport 0: 4-byte length, then the message; both ways, any time ----

	private void serveSocket(DataInputStream in, DataOutputStream out) throws Exception {
		Client client = new Client();
		synchronized (clients) {
			clients.add(client);
		}
		log("link up (socket)");
		Thread writer = new Thread(() -> {
			try {
				while (true) {
					Object message = client.next(1000);
					if (message != null) {
						writeFrame(out, message);
						out.flush();
					}
				}
			}
			catch (Exception e) {
				// link closed
			}
		});
		writer.start();
		try {
			while (true) {
				int length = in.readInt();
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				handle(client, bytes);
			}
		}
		finally {
			writer.interrupt();
			signOut(client);
			log("link down (socket)");
		}
	}

	static void writeFrame(DataOutputStream out, Object message) throws IOException {
		out.writeInt(ByteUtil.sizeOf(message));
		ByteUtil.write(out, message);
	}

	private void handle(Client client, byte[] bytes) {
		Object message = ByteUtil.deserialize(bytes);
		if (!(message instanceof Vector) || ((Vector<?>)message).isEmpty()) {
			log("unreadable message of " + bytes.length + " bytes");
			return;
		}
		try {
			handle(client, (Vector<?>)message);
		}
		catch (Exception e) {
			log("message " + message + " failed: " + e);
			client.send(9998, "Server error: " + e);
		}
	}

	// ---- messages ----

	void handle(Client client, Vector<?> m) throws Exception {
		int code = (Integer)m.get(0);
		log("got " + code + (code == 0 ? " from " + m.get(1) : "") + " (" + (client.user == null ? "not signed in" : client.user) + ")");
		if (code == 9999) return;
		if (code == 9998) {
			log("app reports: " + m.get(1));
			return;
		}
		if (code == 0) {
			signIn(client, (String)m.get(1), (String)m.get(2));
			return;
		}
		if (code == 12 && m.get(1) instanceof Integer) {
			// a menu choice (the form action 12 sends text): a script entry sends that script
			List<String> names = scripts();
			int entry = (Integer)m.get(2);
			if (entry < names.size()) {
				String name = names.get(entry);
				synchronized (playing) {
					playing.computeIfAbsent(name, k -> new HashSet<>()).add(client);
				}
				Vector<String> table = new Vector<>(Files.readAllLines(new File(data, "scripts/" + name + ".txt").toPath(), StandardCharsets.UTF_8));
				client.send(9, name, entry + 1, 0, table, Files.readAllBytes(new File(data, "scripts/" + name + ".bin").toPath()), 0, 0);
			}
			return;
		}
		if (code == 16) {
			Vector<Object> reply = new Vector<>(Collections.singletonList(16));
			for (int i = 1; i < m.size(); i++) {
				File file = new File(data, "resources/" + m.get(i));
				if (file.isFile()) {
					reply.add(m.get(i));
					reply.add(Files.readAllBytes(file.toPath()));
				}
			}
			client.send(reply.toArray());
			return;
		}
		if (code == 72) {
			int sum = 0;
			for (int i = 4; i < m.size(); i++) if (m.get(i) instanceof Integer) sum += (Integer)m.get(i);
			log("script " + m.get(3) + " asks " + m.get(1) + ": " + sum);
			client.send(72, m.get(3), sum);
			return;
		}
		if (code == 15 || code == 58 || code == 73) {
			log("script message " + m);
			return;
		}
		if (code == 20) {
			// a chat line to the named peer
			boolean sent = false;
			for (Client peer : online((String)m.get(1))) {
				peer.send(20, client.user, m.get(2));
				sent = true;
			}
			log("chat " + client.user + " -> " + m.get(1) + (sent ? "" : " (offline)") + ": " + m.get(2));
			if (!sent) client.send(9998, m.get(1) + " is not online");
			return;
		}
		if (code == 7) {
			phoneBook(client, m);
			return;
		}
		if (code == 3052 || code == 1059) {
			// an upload: kept under site/uploads and answered with a page showing it
			File folder = new File(data, "site/uploads");
			folder.mkdirs();
			String name = client.user + "-" + System.currentTimeMillis() + "." + m.get(2);
			Files.write(new File(folder, name).toPath(), (byte[])m.get(1));
			String show = String.valueOf(m.get(2)).matches("png|jpg|jpeg|gif") ? "<img src=\"" + name + "\">" : "<a href=\"" + name + "\">" + name + "</a>";
			Files.write(new File(folder, name + ".html").toPath(), ("<html><body>Uploaded " + ((byte[])m.get(1)).length + " bytes:<br>" + show + "</body></html>").getBytes(StandardCharsets.UTF_8));
			log("upload " + code + " from " + client.user + " kept as " + name);
			client.send(6, "Upload", "http://" + webHost + "/uploads/" + name + ".html");
			return;
		}
		if (code == 60) {
			colours.put(client.user, (Integer)m.get(2));
			log(client.user + " picks colour " + Integer.toHexString((Integer)m.get(2)));
			return;
		}
		if (code >= 1 && code <= 12) {
			// the other form actions: a page listing what came
			StringBuilder url = new StringBuilder("http://" + webHost + "/action?code=" + code);
			for (int i = 1; i < m.size(); i++) url.append("&field").append(i).append('=').append(URLEncoder.encode(String.valueOf(m.get(i)), "UTF-8"));
			client.send(6, "Action " + code, url.toString());
		}
	}

	String[] user(String name) throws IOException {
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|", -1);
			if (fields.length >= 11 && fields[0].equals(name)) return fields;
		}
		return null;
	}

	static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private void signIn(Client client, String name, String passwordMd5) throws Exception {
		String[] user = user(name);
		if (user == null || !md5(user[1]).equals(passwordMd5)) {
			log("sign-in refused for " + name);
			client.send(9998, "Wrong name or password");
			return;
		}
		client.user = name;
		client.sid = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		int online;
		synchronized (clients) {
			online = (int)clients.stream().filter(c -> c.user != null).count();
		}
		log(name + " signed in");
		client.send(0, client.sid, webHost, "/", Integer.parseInt(user[10]), online, user[0], user[2], user[3], user[4],
			user[5], user[6], user[7], user[8], client.sid, user[9]);
		client.send(6, "Home", "http://" + webHost + "/home.html?sid=" + client.sid);
		client.signedIn = System.currentTimeMillis();
		sendMenu(client, Integer.parseInt(user[10]));
		// the colour item, then the friends (the other users) and this user's arrival to them
		int colour = Arrays.asList(PALETTE).indexOf(colours.getOrDefault(name, PALETTE[1]));
		client.send(10, 2, "Colour", new Vector<>(Arrays.asList(COLOUR_NAMES)), colour);
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath(), StandardCharsets.UTF_8)) {
			String[] other = line.split("\\|", -1);
			if (other.length >= 11 && !other[0].equals(name)) client.send(21, other[0], other[4] + " " + other[5], online(other[0]).isEmpty() ? 0 : 1, other[0]);
		}
		tellFriends(name, user[4] + " " + user[5], 1);
	}

	List<String> scripts() {
		List<String> names = new ArrayList<>();
		File[] files = new File(data, "scripts").listFiles();
		for (File file : files == null ? new File[0] : files) if (file.getName().endsWith(".bin")) names.add(file.getName().replace(".bin", ""));
		Collections.sort(names);
		return names;
	}

	/** The menu: a game entry per script, the session's timer and the user's level. */
	void sendMenu(Client client, int level) {
		Vector<Object> entries = new Vector<>();
		List<String> names = scripts();
		for (int i = 0; i < names.size(); i++) {
			int count;
			synchronized (playing) {
				count = playing.getOrDefault(names.get(i), Collections.emptySet()).size();
			}
			entries.add(new Vector<>(Arrays.asList(0, names.get(i), i, count, 8)));
		}
		entries.add(new Vector<>(Arrays.asList(1, "Session", 50, (int)(System.currentTimeMillis() - client.signedIn) / 1000 + 1)));
		entries.add(new Vector<>(Arrays.asList(2, "Level", 60, level)));
		client.send(12, 1, "Menu", entries);
	}

	/**
	 * Keeps the user's phone book (DATA/books/USER.txt, "name|phones|email|company" a line) and
	 * sends back, as contact tables, the kept entries the phone's upload lacks.
	 */
	void phoneBook(Client client, Vector<?> m) throws IOException {
		File file = new File(data, "books/" + client.user + ".txt");
		List<String> kept = file.exists() ? new ArrayList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
		Set<String> uploaded = new HashSet<>();
		for (int i = 1; i < m.size(); i++) {
			List<?> entry = (List<?>)m.get(i);
			String line = entry.get(0) + "|" + entry.get(1) + "|" + entry.get(2) + "|" + entry.get(3);
			uploaded.add(key(line));
			if (!kept.stream().anyMatch(k -> key(k).equals(key(line)))) kept.add(line);
		}
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), kept, StandardCharsets.UTF_8);
		Vector<Object> reply = new Vector<>(Collections.singletonList(7));
		for (String line : kept) if (!uploaded.contains(key(line))) reply.add(contact(line.split("\\|", -1)));
		log("phone book of " + client.user + ": " + (m.size() - 1) + " came, " + kept.size() + " kept, " + (reply.size() - 1) + " sent back");
		if (reply.size() > 1) client.send(reply.toArray());
	}

	/** An entry's identity: its first phone number, or its name where it has none. */
	static String key(String line) {
		String[] fields = line.split("\\|", -1);
		return fields[1].isEmpty() ? "name:" + fields[0] : fields[1].split(";")[0];
	}

	/** An entry as the phone's contact table: 0 family, 1 given, 2 company, 4-9 phones, 13 email. */
	static Hashtable<Integer, String> contact(String[] fields) {
		Hashtable<Integer, String> table = new Hashtable<>();
		if (!fields[0].equals("[New]")) {
			int space = fields[0].lastIndexOf(' ');
			table.put(0, fields[0].substring(space + 1));
			if (space > 0) table.put(1, fields[0].substring(0, space));
		}
		String[] phones = fields[1].isEmpty() ? new String[0] : fields[1].split(";");
		for (int i = 0; i < phones.length && i < 6; i++) table.put(4 + i, phones[i]);
		if (!fields[2].equals("~")) table.put(13, fields[2]);
		if (!fields[3].equals("~")) table.put(2, fields[3]);
		return table;
	}

	List<Client> online(String user) {
		List<Client> found = new ArrayList<>();
		synchronized (clients) {
			for (Client c : clients) if (user.equals(c.user)) found.add(c);
		}
		return found;
	}

	void tellFriends(String user, String name, int type) {
		synchronized (clients) {
			for (Client c : clients) if (c.user != null && !c.user.equals(user)) c.send(21, user, name, type, user);
		}
	}

	private void signOut(Client client) {
		synchronized (playing) {
			for (Set<Client> players : playing.values()) players.remove(client);
		}
		synchronized (clients) {
			clients.remove(client);
		}
		if (client.user != null) {
			log(client.user + " signed out");
			String[] user = null;
			try {
				user = user(client.user);
			}
			catch (IOException e) {
				// the users file went away: the name stays as it is
			}
			if (online(client.user).isEmpty() && user != null) tellFriends(client.user, user[4] + " " + user[5], 0);
		}
	}

	// ---- HTTP: packets (PEACH-DATA header) and web pages ----

	private void serveHttp(InputStream in, OutputStream out) throws Exception {
		while (true) {
			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isEmpty()) return;
			Map<String, String> headers = new HashMap<>();
			for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
				int colon = line.indexOf(':');
				if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
			new DataInputStream(in).readFully(body);
			String[] parts = requestLine.split(" ");
			if (headers.containsKey("peach-data")) {
				byte[] reply = packet(headers.get("peach-data"), headers.get("x-online-host"));
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n\r\n"
					+ Integer.toHexString(reply.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(reply);
				out.write("\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			else web(parts[0], parts[1], body, out);
			out.flush();
			if ("close".equalsIgnoreCase(headers.get("connection"))) return;
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (c != '\r') line.append((char)c);
		return c == -1 && line.length() == 0 ? null : line.toString();
	}

	/** One packet: token, tag, then for 0xbad the app's messages; the reply as the app reads it. */
	byte[] packet(String hex, String onlineHost) throws Exception {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte)((hex.charAt(2 * i) - 'A') << 4 | (hex.charAt(2 * i + 1) - 'A'));
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		int token = in.readInt(), tag = in.readInt();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(reply);
		Client client;
		synchronized (tokens) {
			client = tokens.get(token);
		}
		if (tag == 0xface) {
			client = new Client();
			synchronized (tokens) {
				do token = random.nextInt(Integer.MAX_VALUE - 1) + 1; while (tokens.containsKey(token));
				tokens.put(token, client);
			}
			synchronized (clients) {
				clients.add(client);
			}
			log("link up (http" + (onlineHost == null ? "" : ", through the gateway to " + onlineHost) + ", token " + token + ")");
			out.writeInt(token);
		}
		else if (tag == 0xcafe) {
			synchronized (tokens) {
				tokens.remove(token);
			}
			if (client != null) signOut(client);
			log("link down (http, token " + token + ")");
			out.writeInt(0);
		}
		else if (client == null) {
			// an unknown token: the session is over
			out.writeInt(-1);
		}
		else {
			for (int length; (length = in.readInt()) > 0; ) {
				byte[] message = new byte[length];
				in.readFully(message);
				handle(client, message);
			}
			for (Object message; (message = client.next(0)) != null; ) writeFrame(out, message);
			out.writeInt(0);
		}
		return reply.toByteArray();
	}

	private void web(String method, String target, byte[] body, OutputStream out) throws Exception {
		int q = target.indexOf('?');
		String path = URLDecoder.decode(q == -1 ? target : target.substring(0, q), "UTF-8");
		String query = q == -1 ? "" : target.substring(q + 1);
		File file = new File(new File(data, "site"), path);
		byte[] content;
		String type = "text/html; charset=utf-8";
		if (!path.contains("..") && file.isFile()) {
			content = Files.readAllBytes(file.toPath());
			String name = file.getName();
			if (name.endsWith(".png")) type = "image/png";
			else if (name.endsWith(".wav")) type = "audio/x-wav";
			else if (!name.endsWith(".html")) type = "application/octet-stream";
		}
		else {
			StringBuilder page = new StringBuilder("<html><body><b>" + method + " " + escape(path) + "</b><br>");
			String fields = query + (body.length > 0 ? (query.isEmpty() ? "" : "&") + new String(body, StandardCharsets.UTF_8) : "");
			for (String pair : fields.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq == -1 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				page.append(escape(name)).append(" = ").append(escape(value)).append("<br>");
			}
			content = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
		}
		log("web " + method + " " + target);
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
