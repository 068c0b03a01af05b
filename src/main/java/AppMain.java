/*
 * Runs the main canvas, which keeps the list of open screens inherited from Engine, paints the one
 * at activeIndex and routes keys and commands to it. start() shows the first page and starts
 * run(), a background loop. Every 100 ms the loop reconnects when needed, decodes queued server
 * messages with ByteUtil.deserialize and passes them to handleMessage, which opens or updates
 * pages, script screens, lists, chats and the phone book. Worker threads for page fetches,
 * attachments, uploads and Find input share errorMessage, pendingResult and nextState with the
 * loop, which acts on them and repaints. Outgoing messages are Vectors sent through
 * connection.send.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

/**
 * The main screen: shows the open screens one at a time, hands them keys, fetches web pages and
 * acts on the server's messages.
 */
public final class AppMain extends Engine implements Runnable, CommandListener {
	/**
	 * Set by the constructor to the instance being built.
	 */
	static AppMain app;
	/**
	 * Sixteen colours indexed directly by the selected index of a colour message (code 10), so
	 * that index must be 0 to 15; select also passes the whole table to EmoticonGrid.
	 */
	static int[] colorPalette = {0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0xff00ff, 0x00ffff,
		0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0x808080, 0xc0c0c0};
	static int[] headingColors = {0x000000, 0xcc0000, 0x008800, 0x0000cc, 0x886600, 0x880088};
	static int backgroundColor = 0xffffff;
	static int headerColor = 0x99ccff;

	static final Command backCommand = new Command("Back", Command.BACK, 1);
	static final Command findCommand = new Command("Find", Command.SCREEN, 2);
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 3);

	/**
	 * Base for timer entries: code 12 subtracts the whole seconds run since this moment from the
	 * server's figure.
	 */
	long startTime = System.currentTimeMillis();
	/**
	 * -1 means nothing pending; any other value is the screen index the run loop returns to after
	 * closing the player, and the loop then resets it to -1.
	 */
	int nextState = -1;
	/**
	 * 0 means no upload is pending; a nonzero value is the code upload() sends with the picked
	 * file, and upload clears it first so the loop opens only one picker.
	 */
	int pendingResult;
	int lastPageHash;
	/**
	 * Set by worker threads and by phoneBook; the run loop shows it in an Alert on its next pass
	 * and clears it.
	 */
	String errorMessage;
	String userName, userPhone1, userPhone2, userFirstName, userLastName, userIPhone, userCallPhoneA,
		userCallPhoneB, userSid, userActCode;

	private String serverHost;
	private int serverPort;
	/**
	 * Find text for list screens; null shows every entry, and it is reset whenever another screen
	 * becomes active.
	 */
	private String filter;
	/**
	 * The Friends list, created and shown on the first code 21 message; until then friend() finds
	 * nothing.
	 */
	private ListEntry friends;
	/**
	 * Created and shown by the first phoneBook call; later calls only replace its items.
	 */
	private Widget book;
	Player player;

	AppMain(String serverHost, int serverPort, int transport) {
		app = this;
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		connection = Connection.create(transport);
		addCommand(backCommand);
		addCommand(findCommand);
		addCommand(exitCommand);
		setCommandListener(this);
	}

	/**
	 * Opens the start page, then links to the server in the main screen's thread.
	 */
	void start(String startUrl) {
		// The start page becomes screen 0 and active before the connection thread starts.
		show(new HtmlPage("Papaya", 19, startUrl));
		// run() never returns, so this thread lives as long as the application.
		new Thread(this).start();
	}

	Widget active() {
		// activeIndex is -1 only while no screen has been shown.
		return activeIndex < 0 ? null : (Widget)screens.elementAt(activeIndex);
	}

	void show(Widget screen) {
		screens.addElement(screen);
		// A shown screen is always appended and made active, so the newest screen is last.
		activeIndex = screens.size() - 1;
		filter = null;
		repaint();
	}

	public void run() {
		// Only the first connect asks Retry or Exit; later ones retry quietly while offline.
		connection.active = true;
		connection.open(serverHost, serverPort);
		connection.active = false;
		// Each attempt is timestamped, so reconnects while the state is 0 come at least 3 seconds
		// apart.
		long lastTry = System.currentTimeMillis();
		while (true) {
			if (connection.getState() == 0 && System.currentTimeMillis() - lastTry > 3000) {
				lastTry = System.currentTimeMillis();
				connection.open(serverHost, serverPort);
			}
			// The offline flag is cleared once the connection reports state 2.
			if (offline && connection.getState() == 2) offline = false;
			byte[] bytes;
			// Every queued message is drained on each pass; bytes that are no whole object give
			// null, and anything other than a Vector is dropped.
			while ((bytes = connection.nextMessage()) != null) {
				Object message = ByteUtil.deserialize(bytes);
				if (message instanceof Vector) handleMessage((Vector)message);
			}
			// A script screen gets its "paint" function called on every pass, about ten times a
			// second.
			if (active() instanceof BytecodeScreen) ((BytecodeScreen)active()).callFunction("paint", null);
			// upload() sets pendingResult back to 0 before its thread starts, so one request opens
			// one file picker.
			if (pendingResult != 0) upload(pendingResult);
			if (nextState != -1) {
				// the video canvas is done: stop the player and show the screen it came from
				player.close();
				player = null;
				// nextState holds the index that openAttachment handed to VideoFrameCanvas, so the
				// user returns to the screen the video was opened from.
				activeIndex = nextState;
				nextState = -1;
				Papaya.display.setCurrent(this);
			}
			if (errorMessage != null) {
				// The Alert is shown first, then the display returns to this canvas.
				Papaya.display.setCurrent(new Alert("Papaya", errorMessage, null, AlertType.ERROR), this);
				errorMessage = null;
			}
			repaint();
			try {
				// This pause sets the loop's rate of about ten passes a second.
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Throws ClassCastException when the element is not an Integer, and
	 * ArrayIndexOutOfBoundsException when the message is too short.
	 */
	private static int intAt(Vector v, int index) {
		return ((Integer)v.elementAt(index)).intValue();
	}

	private static String stringAt(Vector v, int index) {
		return (String)v.elementAt(index);
	}

	void handleMessage(Vector m) {
		// Element 0 is the message code and unknown codes are ignored; code 6 opens an HtmlPage
		// titled m[1] at URL m[2], and code 9998 queues m[1] as an error alert.
		int code = intAt(m, 0);
		// Code 0 carries the session: id, host, path, two ints and the user strings at 6 to 15, so
		// it needs at least 16 elements.
		if (code == 0) {
			sessionId = stringAt(m, 1);
			host = stringAt(m, 2);
			path = stringAt(m, 3);
			primaryValue = intAt(m, 4);
			secondaryValue = intAt(m, 5);
			userName = stringAt(m, 6);
			userPhone1 = stringAt(m, 7);
			userPhone2 = stringAt(m, 8);
			userFirstName = stringAt(m, 9);
			userLastName = stringAt(m, 10);
			userIPhone = stringAt(m, 11);
			userCallPhoneA = stringAt(m, 12);
			userCallPhoneB = stringAt(m, 13);
			userSid = stringAt(m, 14);
			userActCode = stringAt(m, 15);
		}
		else if (code == 6) show(new HtmlPage(stringAt(m, 1), 19, stringAt(m, 2)));
		else if (code == 9998) errorMessage = stringAt(m, 1);
		else if (code == 9) {
			// Code 9 opens a script screen: m[4] is a Vector of strings copied into an array, m[5]
			// a byte[], and m[1], m[2], m[3], m[6] and m[7] are passed straight through.
			Vector table = (Vector)m.elementAt(4);
			String[] strings = new String[table.size()];
			table.copyInto(strings);
			// Key state is cleared before the new script screen appears, so it sees no presses
			// left from earlier.
			Papaya.engine = this;
			resetKeys();
			show(new BytecodeScreen(stringAt(m, 1), 0, intAt(m, 2), intAt(m, 3), null, strings, (byte[])m.elementAt(5), intAt(m, 6), intAt(m, 7)));
		}
		else if (code == 16) {
			// Code 16 stores key and value pairs starting at element 1; with 4 elements only (1,
			// 2) is stored, because i = 3 fails 3 + 1 < 4, so a trailing odd element is skipped.
			for (int i = 1; i + 1 < m.size(); i += 2) resources.put(m.elementAt(i), m.elementAt(i + 1));
		}
		else if (code == 72) {
			// Code 72 sets requestResult on every open script screen whose scriptId equals m[1],
			// not only the first match.
			for (int i = 0; i < screens.size(); i++) {
				if (screens.elementAt(i) instanceof BytecodeScreen && ((BytecodeScreen)screens.elementAt(i)).scriptId == intAt(m, 1)) ((BytecodeScreen)screens.elementAt(i)).requestResult = intAt(m, 2);
			}
		}
		else if (code == 7) {
			// Dropping the code leaves only the Hashtable records that phoneBook stores.
			m.removeElementAt(0);
			phoneBook(m);
		}
		else if (code == 21) {
			// Code 21 adds a friend (m[1] id, m[2] name, m[3] type, m[4]), or updates the type and
			// name of a known one.
			if (friends == null) {
				friends = new ListEntry("Friends", 21, new Vector(), 0);
				friends.children = new Vector();
				friends.values = new Vector();
				show(friends);
			}
			ChatEntry friend = friend(stringAt(m, 1));
			if (friend == null) new ChatEntry(friends, stringAt(m, 1), stringAt(m, 2), intAt(m, 3), stringAt(m, 4));
			else {
				friend.setType(intAt(m, 3));
				friend.setDisplayName(stringAt(m, 2));
			}
		}
		else if (code == 20) {
			// Code 20 is an incoming chat line; its chat is opened without being activated, and
			// the id serves as the name when the friend is unknown. Kind 1 marks received lines,
			// while ChatInput adds sent ones as kind 0.
			ChatEntry friend = friend(stringAt(m, 1));
			chat(stringAt(m, 1), friend == null ? stringAt(m, 1) : friend.displayName, false).items.addElement(new ChatMessage(1, stringAt(m, 2)));
		}
		else if (code == 10) {
			Vector names = (Vector)m.elementAt(3);
			// Code 10: m[4] is both the selected index and the palette index of the swatch colour.
			ListItem colours = new ListItem(intAt(m, 1), stringAt(m, 2), 0, names, intAt(m, 4));
			colours.selectedIndex = intAt(m, 4);
			colours.color = colorPalette[intAt(m, 4)];
			show(colours);
		}
		else if (code == 12) {
			// entries: [0, name, order, playing, max], [1, label, order, seconds so far], [2, name, order, level]
			Vector entries = (Vector)m.elementAt(3), items = new Vector();
			// Code 12 builds one ChoiceItem screen from a mix of three entry kinds; any kind other
			// than 0 or 2 becomes a timer.
			for (int i = 0; i < entries.size(); i++) {
				Vector e = (Vector)entries.elementAt(i);
				int kind = intAt(e, 0);
				if (kind == 0) items.addElement(new ChoiceItem2(stringAt(e, 1), intAt(e, 2), 0, 0, 0, intAt(e, 3), 0, 1, 0, intAt(e, 4), 0, 0));
				else if (kind == 2) items.addElement(new Attribute(stringAt(e, 1), intAt(e, 2), 0, 0, 0, intAt(e, 3), 0, 0, 0, 0));
				else {
					TimedEntry timer = new TimedEntry(stringAt(e, 1), intAt(e, 2), 0, 0);
					// The server counts seconds from its own moment, so the whole seconds this app
					// has run are taken off; for example, 90 seconds from the server after 30
					// seconds of running gives 60. Milliseconds are truncated by the division.
					timer.startOffset = intAt(e, 3) - (System.currentTimeMillis() - startTime) / 1000;
					items.addElement(timer);
				}
			}
			show(new ChoiceItem(intAt(m, 1), stringAt(m, 2), 0, items, 0));
		}
	}

	/**
	 * Sends a form's action and inputs; sign-in sends the password as its MD5 hex.
	 */
	void submitForm(int action, Vector inputs) {
		Vector message = new Vector();
		// The action code always comes first and the values follow.
		message.addElement(new Integer(action));
		if (action == 7) {
			// the phone book action sends the phone's contacts instead of the inputs
			Vector book = phoneBook(null);
			for (int i = 0; i < book.size(); i++) {
				ContactRecord record = (ContactRecord)book.elementAt(i);
				// Each contact goes as four strings: label, joined numbers, email and company.
				Vector entry = new Vector();
				entry.addElement(record.getLabel());
				entry.addElement(record.getPhoneNumbersJoined());
				entry.addElement(record.getEmail());
				entry.addElement(record.getCompany());
				message.addElement(entry);
			}
		}
		else for (int i = 0; i < inputs.size(); i++) {
			String input = (String)inputs.elementAt(i);
			// Only the second input of action 0 is hashed, over its UTF-8 bytes.
			if (action == 0 && i == 1) {
				Md5Digest md5 = new Md5Digest();
				byte[] bytes = ByteUtil.encode(input);
				Md5Digest.updateFrom(md5, bytes, bytes.length);
				input = md5.hexDigest();
			}
			message.addElement(input);
		}
		connection.send(message);
	}

	/**
	 * Keeps the received records (Hashtables) in the phone's contacts: into the contact that has
	 * a record's first number, else into a new one. Then shows the phone book and returns its
	 * records.
	 */
	Vector phoneBook(Vector received) {
		Vector records = new Vector();
		try {
			// Any failure here, such as missing permission, is caught below and becomes
			// errorMessage; contacts committed before the failure stay committed.
			ContactList list = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
			for (int i = 0; received != null && i < received.size(); i++) {
				ContactRecord record = new ContactRecord((Hashtable)received.elementAt(i));
				Contact contact = null;
				// Linear search that stops at the first contact holding the record's primary
				// phone, so the work grows with records times contacts.
				for (Enumeration e = list.items(); e.hasMoreElements() && contact == null; ) {
					Contact candidate = (Contact)e.nextElement();
					if (new ContactRecord(list, candidate).hasPhoneNumber(record.getPrimaryPhone())) contact = candidate;
				}
				// The assignment inside the call creates the new contact before the record is
				// saved into it, so the commit below always has a contact.
				if (contact == null) record.saveToContact(list, contact = list.createContact());
				else record.replaceInContact(list, contact);
				contact.commit();
			}
			// The list is re-read after the writes, so the result includes contacts just created
			// or changed.
			for (Enumeration e = list.items(); e.hasMoreElements(); ) records.addElement(new ContactRecord(list, (Contact)e.nextElement()));
			list.close();
		}
		catch (Exception e) {
			errorMessage = e.toString();
		}
		// The screen is shown only the first time; later calls swap its items without making it
		// active.
		if (book == null) show(book = new Widget("Phone book", 22, records, 0));
		else book.items = records;
		repaint();
		return records;
	}

	/**
	 * Fetches url in a thread of its own: an image link gets the bytes as its data, a page its
	 * image or HTML; a failure sets errorMessage.
	 */
	void openPage(final HtmlPage page, final Url url) {
		// For image links the page is left alone and only url.data is set; a page shows loadMode 1
		// until the fetch ends, whether it succeeds or fails.
		final boolean image = url.kind == 2 || url.kind == 15;
		if (!image) page.loadMode = 1;
		new Thread() {
			public void run() {
				try {
					String[] type = new String[1];
					byte[] bytes = fetch(url, type);
					if (image) url.data = bytes;
					else synchronized (page) {
						// Holding the page's lock, which paint also takes, keeps painting from
						// seeing a page half parsed.
						page.loadMode = 0;
						// The reply's content type decides: any "image/" type is shown as a
						// picture, and everything else is parsed as HTML.
						if (type[0] != null && type[0].startsWith("image/")) page.showImage(bytes);
						else page.parseHtml(bytes);
					}
				}
				catch (Exception e) {
					if (!image) page.loadMode = 0;
					// Some exceptions have no message, so their toString is used instead.
					errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				repaint();
			}
		}.start();
	}

	/**
	 * GET, or POST with url.body; gives the reply's bytes and its type in type[0].
	 */
	static byte[] fetch(Url url, String[] type) throws IOException {
		// The third argument asks for timeout exceptions.
		HttpConnection c = (HttpConnection)Connector.open(url.build(), Connector.READ_WRITE, true);
		try {
			if (url.isPost) {
				c.setRequestMethod(HttpConnection.POST);
				// The body is sent as UTF-8 form data before the response code is read, because
				// reading the code completes the request.
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.openOutputStream();
				out.write(ByteUtil.encode(url.body));
				out.close();
			}
			// Any status other than 200 becomes an IOException naming the URL and the code, which
			// callers turn into errorMessage.
			if (c.getResponseCode() != HttpConnection.HTTP_OK) throw new IOException(url.build() + ": " + c.getResponseCode());
			type[0] = c.getType();
			// readAll closes the input stream, and the finally block closes the connection on
			// every path.
			return ByteUtil.readAll(c.openInputStream());
		}
		finally {
			c.close();
		}
	}

	/**
	 * A chat line's attachment: a picture opens as a page; a file plays where a player takes
	 * it (a video on its own canvas) and else is saved where the user chooses.
	 */
	void openAttachment(String text) {
		// The URL runs from just after the first blank to two characters before the end of the
		// text.
		final String url = text.substring(text.indexOf(' ') + 1, text.length() - 2);
		if (text.startsWith("[Picture")) {
			show(new HtmlPage("Picture", 19, url));
			return;
		}
		new Thread() {
			public void run() {
				try {
					String[] type = new String[1];
					byte[] bytes = fetch(new Url(url, null), type);
					// A null player means no player takes this type, so the bytes go to the file
					// browser under the last segment of the URL.
					Player found = PlayerFactory.createPlayer(bytes, type[0]);
					if (found == null) {
						new FileBrowser(1).selectFile(bytes, url.substring(url.lastIndexOf('/') + 1));
						return;
					}
					// Any earlier player is closed, so only one plays at a time.
					if (player != null) player.close();
					player = found;
					VideoControl video = (VideoControl)player.getControl("VideoControl");
					// The canvas is given the current activeIndex so the run loop can return to
					// this screen through nextState.
					if (video != null) Papaya.display.setCurrent(new VideoFrameCanvas(video, activeIndex));
					player.start();
				}
				catch (Exception e) {
					errorMessage = e.toString();
				}
			}
		}.start();
	}

	protected void paint(Graphics g) {
		int w = getWidth(), h = getHeight();
		// The size is stored for scripts on every paint.
		screenWidth = w;
		screenHeight = h;
		Widget screen = active();
		// A script screen paints only the background and its first image, with no header.
		if (screen instanceof BytecodeScreen) {
			Vector images = ((BytecodeScreen)screen).images;
			g.setColor(backgroundColor);
			g.fillRect(0, 0, w, h);
			if (images.size() > 0) g.drawImage((Image)images.elementAt(0), 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}
		g.setFont(defaultFont);
		// The header bar is one font line plus 2 pixels.
		int top = defaultFont.getHeight() + 2;
		g.setColor(headerColor);
		g.fillRect(0, 0, w, top);
		g.setColor(0);
		// For example, the second of three screens named Friends shows "Friends 2/3".
		String title = (screen == null ? "" : screen.name) + " " + (activeIndex + 1) + "/" + screens.size();
		g.drawString(offline ? title + " (offline)" : title, 2, 1, Graphics.LEFT | Graphics.TOP);
		// Content is drawn from y = 0 below the header and clipped to the rest of the canvas; the
		// translate is undone at the end.
		g.translate(0, top);
		g.setClip(0, 0, w, h - top);
		if (screen instanceof HtmlPage) {
			synchronized (screen) {
				((HtmlPage)screen).paint(g, w, h - top);
			}
		}
		else if (screen != null) paintList(g, screen, w, h - top);
		g.translate(0, -top);
	}

	/**
	 * The entries of a list screen that pass the Find text, in getSortOrder order (stable).
	 */
	Vector entries(Widget screen) {
		// A screen's children, when present, take precedence over its items.
		Vector all = screen.children != null ? screen.children : screen.items;
		Vector shown = new Vector();
		for (int i = 0; i < all.size(); i++) {
			Object entry = all.elementAt(i);
			// While a Find text is set, only MenuEntry objects that accept it pass, so other
			// entries are hidden.
			if (filter != null && !(entry instanceof MenuEntry && ((MenuEntry)entry).accepts(filter))) continue;
			// Insertion sort that moves past only strictly greater orders, so equal orders keep
			// their arrival order; orders 2, 1, 2 come out as 1, then the first 2, then the second
			// 2.
			int j = shown.size();
			while (j > 0 && sortOrder(shown.elementAt(j - 1)) > sortOrder(entry)) j--;
			shown.insertElementAt(entry, j);
		}
		return shown;
	}

	private static int sortOrder(Object entry) {
		// Anything that is not a MenuEntry sorts as 0.
		return entry instanceof MenuEntry ? ((MenuEntry)entry).getSortOrder() : 0;
	}

	static String labelOf(Widget screen, Object entry) {
		if (entry instanceof ChatMessage) return ((ChatMessage)entry).formatForDisplay(screen);
		if (entry instanceof MenuEntry) return ((MenuEntry)entry).getLabel();
		return String.valueOf(entry);
	}

	private void paintList(Graphics g, Widget screen, int w, int h) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, w, h);
		int line = defaultFont.getHeight() + 2, y = 0;
		// A ListItem uses its first row for a swatch of its current colour.
		if (screen instanceof ListItem) {
			g.setColor(((ListItem)screen).color);
			g.fillRect(2, 2, line - 4, line - 4);
			g.setColor(0);
			g.drawRect(2, 2, line - 4, line - 4);
			y = line;
		}
		Vector shown = entries(screen);
		if (filter != null) {
			g.setColor(0x666666);
			g.drawString("Find: " + filter, 2, y + 1, Graphics.LEFT | Graphics.TOP);
			y += line;
		}
		// The selection is clamped to the shown entries; with none shown it becomes -1.
		if (screen.selectedIndex >= shown.size()) screen.selectedIndex = shown.size() - 1;
		// Scrolling keeps the selection on the last visible row: with 100 pixels of space and
		// 20-pixel rows, 5 rows fit, so selection 7 starts the list at row 3. Rows past the bottom
		// are clipped.
		int first = Math.max(0, screen.selectedIndex - (h - y) / line + 1);
		for (int i = first; i < shown.size(); i++, y += line) {
			if (i == screen.selectedIndex) {
				g.setColor(0x000088);
				g.fillRect(0, y, w, line);
				g.setColor(0xffffff);
			}
			else g.setColor(0);
			g.drawString(labelOf(screen, shown.elementAt(i)), 2, y + 1, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected void keyPressed(int keyCode) {
		// Engine's handler records the key state for scripts first; repeats skip it and only pass
		// held = true.
		super.keyPressed(keyCode);
		handleKey(keyCode, false);
	}

	protected void keyRepeated(int keyCode) {
		handleKey(keyCode, true);
	}

	private void handleKey(int keyCode, boolean held) {
		final Widget screen = active();
		int action = actionOf(keyCode);
		if (screen == null) return;
		if (action == LEFT || action == RIGHT) {
			if (screen instanceof BytecodeScreen) return;
			// Adding size - 1 modulo size steps back with wrap-around: with 3 screens, LEFT from 0
			// gives (0 + 2) % 3 = 2. Script screens keep LEFT and RIGHT for themselves.
			activeIndex = (activeIndex + (action == LEFT ? screens.size() - 1 : 1)) % screens.size();
			filter = null;
		}
		else if (screen instanceof HtmlPage) {
			final HtmlPage page = (HtmlPage)screen;
			int code = 0;
			// Digits map to codes 10 to 19, '*' and '#' give different codes when held, backspace
			// (8 or -8) gives 4, and other printable keys are typed straight into the page with
			// code left at 0.
			if (keyCode >= '0' && keyCode <= '9') code = 10 + keyCode - '0';
			else if (keyCode == '*') code = held ? 21 : 22;
			else if (keyCode == '#') code = held ? 23 : 20;
			else if (keyCode == -8 || keyCode == 8) code = 4;
			else if (action == UP) code = 1;
			else if (action == DOWN) code = 2;
			else if (action == FIRE) code = 3;
			else if (keyCode > 32) page.typeChar((char)keyCode);
			if (code == 3) {
				// A field's input box waits for its answer, so FIRE runs off the event thread.
				new Thread() {
					public void run() {
						page.handleKey(3);
						repaint();
					}
				}.start();
			}
			else if (code != 0) page.handleKey(code);
		}
		else if (!(screen instanceof BytecodeScreen)) {
			Vector shown = entries(screen);
			// UP and DOWN stay within the shown entries; FIRE with no selection passes null to
			// select.
			if (action == UP && screen.selectedIndex > 0) screen.selectedIndex--;
			else if (action == DOWN && screen.selectedIndex < shown.size() - 1) screen.selectedIndex++;
			else if (action == FIRE) select(screen, screen.selectedIndex < 0 ? null : shown.elementAt(screen.selectedIndex));
		}
		repaint();
	}

	public void commandAction(Command command, Displayable displayable) {
		Widget screen = active();
		if (command == exitCommand) Papaya.exit();
		else if (command == findCommand && !(screen instanceof HtmlPage)) {
			// The input call waits for the user's answer, so Find runs off the event thread; an
			// empty answer clears the filter.
			new Thread() {
				public void run() {
					Papaya.midlet.showInput("Find", "", 64, 0);
					String text = Papaya.midlet.getInput(true);
					filter = text.length() > 0 ? text : null;
					repaint();
				}
			}.start();
		}
		else if (command == backCommand && screen != null) {
			// Back steps through the page's history first, then closes the screen, but the last
			// remaining screen is never closed.
			if (screen instanceof HtmlPage && ((HtmlPage)screen).history.size() > 1) ((HtmlPage)screen).goBack();
			else if (screens.size() > 1) close(screen);
		}
		repaint();
	}

	/**
	 * Lets the user pick a file and sends it under the code a page link set; Close sends nothing.
	 */
	void upload(final int code) {
		// Cleared before the thread starts, so the run loop does not open a second picker.
		pendingResult = 0;
		new Thread() {
			public void run() {
				FileBrowser browser = new FileBrowser();
				// True only when a file was chosen; the message is the code, the file bytes and
				// the extension.
				if (browser.selectFile(null, null)) {
					Vector message = new Vector();
					message.addElement(new Integer(code));
					message.addElement(browser.fileData);
					message.addElement(browser.fileExtension);
					connection.send(message);
				}
			}
		}.start();
	}

	ChatEntry friend(String id) {
		// Linear search by number; gives null while the Friends list does not exist yet.
		for (int i = 0; friends != null && i < friends.children.size(); i++) {
			if (((ChatEntry)friends.children.elementAt(i)).getNumber().equals(id)) return (ChatEntry)friends.children.elementAt(i);
		}
		return null;
	}

	/**
	 * The chat screen of a friend: its options hold the friend's id and, at 3, the name. It is
	 * opened where there is none, and shown when asked.
	 */
	Widget chat(String id, String name, boolean showIt) {
		for (int i = 0; i < screens.size(); i++) {
			Widget screen = (Widget)screens.elementAt(i);
			// Chat screens are type 20 and are matched by the friend id in options slot 0.
			if (screen.type == 20 && screen.options.elementAt(0).equals(id)) {
				if (showIt) activeIndex = i;
				return screen;
			}
		}
		Widget chat = new Widget(name, 20, new Vector(), 0);
		chat.options = new Vector();
		chat.options.addElement(id);
		// Slots 1 and 2 are left null so the name lands at index 3.
		chat.options.addElement(null);
		chat.options.addElement(null);
		chat.options.addElement(name);
		// show() activates the new chat, so the previous index is restored when it should not be
		// shown.
		int active = activeIndex;
		show(chat);
		if (!showIt) activeIndex = active;
		return chat;
	}

	/**
	 * FIRE on a list entry, or on a list with none chosen.
	 */
	void select(Widget screen, Object entry) {
		// On a chat screen, FIRE on an attachment opens it; anything else on that screen opens the
		// text box.
		if (screen.type == 20 && entry instanceof ChatMessage && ((ChatMessage)entry).isAttachment()) openAttachment(((ChatMessage)entry).text);
		else if (screen.type == 20) Papaya.chatInput.open(screen);
		else if (entry instanceof ChatEntry) chat(((ChatEntry)entry).getNumber(), ((ChatEntry)entry).displayName, true);
		else if (screen instanceof ListItem) {
			String[] names = new String[screen.items.size()];
			screen.items.copyInto(names);
			// The grid returns to this canvas when it is done.
			Papaya.returnScreen = this;
			Papaya.display.setCurrent(new EmoticonGrid(colorPalette.length, 4, colorPalette, names, screen));
		}
		else if (screen instanceof ChoiceItem && entry != null) {
			// Sends the ChoiceItem's index and the entry's position in items, which is its
			// position as received, not as sorted on screen.
			Vector message = new Vector();
			message.addElement(new Integer(12));
			message.addElement(new Integer(((ChoiceItem)screen).index));
			message.addElement(new Integer(screen.items.indexOf(entry)));
			connection.send(message);
		}
	}

	void close(Widget screen) {
		// A script screen gives up its images, its pool and the key state first.
		if (screen instanceof BytecodeScreen) release((BytecodeScreen)screen);
		screens.removeElement(screen);
		// Closing the last screen activates the new last one; closing an earlier screen keeps the
		// number, so with 3 screens and index 1 closed, the former third becomes active.
		activeIndex = Math.min(activeIndex, screens.size() - 1);
		filter = null;
	}
}
