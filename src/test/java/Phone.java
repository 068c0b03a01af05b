import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once, headless in MicroEmulator, against the server stand-in on a free
 * loopback port with a copy of stubs/data; then presses keys and answers text boxes.
 */
final class Phone {
	static StubServer server;
	static Path data;
	static int port;

	/**
	 * synchronized, and data marks the boot, so all tests in one JVM share one MIDlet, one server
	 * and one data folder.
	 */
	static synchronized AppMain boot() throws Exception {
		if (data != null) return Papaya.app;
		data = Files.createTempDirectory("papaya");
		// Works on a copy, so the uploads, books and contacts written by tests never touch
		// stubs/data.
		copy(Paths.get("stubs/data"), data);
		port = freePort();
		server = new StubServer(port, data.toFile());
		server.start();
		Path jad = data.resolve("test.jad");
		// Every "7070" in the JAD text becomes the free port.
		Files.write(jad, new String(Files.readAllBytes(Paths.get("papaya.jad")), "UTF-8").replace("7070", "" + port).getBytes("UTF-8"));
		// The phone's contacts live in the copied contacts.txt, which PhoneBookTest edits.
		System.setProperty("pim.file", data.resolve("contacts.txt").toString());
		// the phone's file system: MicroEmulator's, under the home folder
		System.setProperty("user.home", data.toString());
		Path photos = Files.createDirectories(data.resolve(".microemulator/filesystem/root1/photos"));
		Files.createDirectories(data.resolve(".microemulator/filesystem/root1/saved"));
		Files.copy(data.resolve("site/papaya.png"), photos.resolve("papaya.png"));
		Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.toString(), "Papaya"});
		// Waits for the link to reach state 2 and for the start page to have items.
		await(() -> Papaya.app != null && Papaya.app.connection.getState() == 2 && !page().items.isEmpty());
		return Papaya.app;
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void copy(Path from, Path to) throws Exception {
		try (java.util.stream.Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>)files::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(target);
				else Files.copy(p, target);
			}
		}
	}

	/**
	 * Checks at most 100 times, 100 ms apart (about 10 s), then fails. The first check comes
	 * before any sleep, so a condition already true returns at once.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			if (condition.getAsBoolean()) return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	static HtmlPage page() {
		return (HtmlPage)Papaya.app.active();
	}

	/** Presses a key by its game action, or a key code below 0 or a character as it is. */
	static void press(int key) throws InterruptedException {
		// Paints first, as a display shows the screen before the user presses a key.
		paint();
		// Values 1 to 15 are game actions and are mapped to key codes. 0, negative codes and
		// characters from 16 upward go through as they are.
		Papaya.app.keyPressed(key > 0 && key < 16 ? Papaya.app.getKeyCode(key) : key);
		Papaya.app.keyReleased(key > 0 && key < 16 ? Papaya.app.getKeyCode(key) : key);
		// Gives the app time to act before the next key.
		Thread.sleep(50);
	}

	/** Holds a key down past a frame of a script screen, which reads the keys once a frame. */
	static void hold(int action) throws InterruptedException {
		Papaya.app.keyPressed(Papaya.app.getKeyCode(action));
		// 150 ms keeps the key down for longer than one frame.
		Thread.sleep(150);
		Papaya.app.keyReleased(Papaya.app.getKeyCode(action));
	}

	/** Answers the text box the app shows with OK and text, or with Cancel where text is null. */
	static void answer(String text) throws InterruptedException {
		await(() -> Papaya.display.getCurrent() instanceof TextBox);
		TextBox box = (TextBox)Papaya.display.getCurrent();
		if (text != null) box.setString(text);
		((javax.microedition.lcdui.CommandListener)Papaya.midlet).commandAction(new Command("", text == null ? Command.CANCEL : Command.OK, 1), box);
		await(() -> Papaya.display.getCurrent() == Papaya.app);
	}

	/** Moves the page's focus with UP and DOWN to the field or link whose name or text is label. */
	static void focus(String label) throws InterruptedException {
		HtmlPage page = page();
		int target = -1;
		for (int i = 0; i < page.items.size() && target == -1; i++) {
			Message m = (Message)page.items.elementAt(i);
			// Only items with an index above 0 take focus, and the first match wins.
			if (m.index > 0 && (label.equals(m.label) || label.equals(m.value))) target = m.index;
		}
		// Stops after 60 presses.
		for (int i = 0; i < 60 && page.focusedLink != target; i++) press(page.focusedLink < target ? Canvas.DOWN : Canvas.UP);
		if (page.focusedLink != target) throw new AssertionError("cannot reach " + label);
	}

	/** Paints the main screen into an image, as the display would. */
	static void paint() {
		Papaya.app.paint(Image.createImage(Papaya.app.getWidth(), Papaya.app.getHeight()).getGraphics());
	}

	/** Opens a page of the server's site on a screen of its own and waits for it. */
	static HtmlPage open(String file) throws InterruptedException {
		HtmlPage page = new HtmlPage("Test", 19, "http://127.0.0.1:" + port + "/" + file);
		Papaya.app.show(page);
		// the page is parsed under its lock
		await(() -> {
			// Takes the page's lock, so current and loadMode are read while the page is not being
			// parsed.
			synchronized (page) {
				return page.current != null && page.loadMode == 0;
			}
		});
		return page;
	}

	/** The text a page shows. */
	static String text(HtmlPage page) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < page.items.size(); i++) {
			Message m = (Message)page.items.elementAt(i);
			// Only items of kind 1 add a line of text.
			if (m.kind == 1) text.append(m.label).append('\n');
		}
		return text.toString();
	}

	/** Signs in as alice through the start page, unless signed in already. */
	static void signedIn() throws Exception {
		boot();
		// A session left by an earlier test is reused.
		if (Papaya.app.sessionId != null) return;
		open("index.html");
		LinkTest.signIn("alice", "secret");
		awaitSignIn();
	}

	/** Waits for the screens a sign-in shows, so that none comes up later: the session's home page, then the colour item and the friends. */
	static void awaitSignIn() throws InterruptedException {
		await(() -> {
			boolean home = false, colour = false, friends = false;
			for (int i = 0; i < Papaya.app.screens.size(); i++) {
				Widget screen = (Widget)Papaya.app.screens.elementAt(i);
				home |= screen instanceof HtmlPage && ((HtmlPage)screen).currentUrl.endsWith("/home.html?sid=" + Papaya.app.sessionId);
				// home builds up over the loop, so a ListItem counts only when it comes after the
				// home page in screens.
				colour |= home && screen instanceof ListItem;
				// The friends list counts only once it has at least one child.
				friends |= screen instanceof ListEntry && "Friends".equals(screen.name) && !screen.children.isEmpty();
			}
			return colour && friends;
		});
	}

	/** Shows the first open screen of a class. */
	static Widget showFirst(Class<?> kind) throws InterruptedException {
		return showFirst(kind::isInstance);
	}

	/** Shows the first open screen that matches, moving to it with RIGHT as a user would, which also ends a Find. */
	static Widget showFirst(java.util.function.Predicate<Object> match) throws InterruptedException {
		int[] first = {-1};
		await(() -> {
			for (int i = 0; i < Papaya.app.screens.size() && first[0] == -1; i++) if (match.test(Papaya.app.screens.elementAt(i))) first[0] = i;
			return first[0] != -1;
		});
		// Always presses RIGHT at least once, even when the match is already active, so that a
		// running Find ends. At most 100 presses.
		for (int i = 0; i < 100 && (i == 0 || Papaya.app.activeIndex != first[0]); i++) press(Canvas.RIGHT);
		return Papaya.app.active();
	}
}
