/*
 * Tests uploads through the phone's file browser and the handling of chat attachments. browser
 * waits for the browser screen. browse opens entries by name and then ends with a chosen command,
 * and uploads lists the PNG files the server has stored. The upload test first closes the browser
 * and checks nothing arrived, then picks the photo and compares every stored upload with the
 * site's copy. In the attachment test bob sends a picture, a text file and a sound; the test opens
 * the picture page, saves the file and checks its bytes, and checks that the sound plays.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Photos and files: an upload picked in the phone's file system (or Close, sending nothing),
 * and chat attachments: a picture opens, a sound plays, a file no player takes is saved where the
 * user says.
 */
public class FilesTest {

	static FileBrowser browser() throws InterruptedException {
		Phone.await(() -> Papaya.display.getCurrent() instanceof FileBrowser);
		return (FileBrowser)Papaya.display.getCurrent();
	}

	/** Opens each entry in turn, then gives the browser the last command (1 Open, 2 Close, 3 Ok). */
	static void browse(int command, String... entries) throws InterruptedException {
		FileBrowser browser = browser();
		for (String entry : entries) {
			// The listing may still be loading after the previous Open, so each name is polled for
			// rather than looked up once.
			Phone.await(() -> {
				for (int i = 0; i < browser.size(); i++) {
					if (browser.getString(i).equals(entry)) {
						browser.setSelectedIndex(i, true);
						return true;
					}
				}
				return false;
			});
			browser.commandAction(new Command("Open", Command.OK, 1), browser);
		}
		// Lets the last Open settle before the closing command is sent.
		Thread.sleep(300);
		// The command number travels as the priority of a SCREEN command; 1 sends none, since the
		// last Open already ends browsing.
		if (command != 1) browser.commandAction(new Command("", Command.SCREEN, command), browser);
		Phone.await(() -> Papaya.display.getCurrent() == Papaya.app);
	}

	static File[] uploads() {
		File[] files = Phone.data.resolve("site/uploads").toFile().listFiles((dir, name) -> name.endsWith(".png"));
		// listFiles returns null when the uploads folder does not exist yet, which counts as zero
		// uploads.
		return files == null ? new File[0] : files;
	}

	@Test
	public void uploadsAPhotoOrSendsNothingOnClose() throws Exception {
		Phone.signedIn();
		Phone.open("home.html");
		Phone.focus("Upload a photo");
		int before = uploads().length;
		Phone.press(Canvas.FIRE);
		browse(2);
		// Gives an upload sent in spite of Close time to appear before the count is compared.
		Thread.sleep(500);
		assertEquals(before, uploads().length);
		Phone.press(Canvas.FIRE);
		browse(1, "root1/", "photos/", "papaya.png");
		// The Upload page having content means the server has answered the post.
		Phone.await(() -> "Upload".equals(Papaya.app.active().name) && ((HtmlPage)Papaya.app.active()).current != null);
		assertEquals(before + 1, uploads().length);
		// Every PNG in the folder is compared, so the folder must hold only uploads of this image.
		for (File upload : uploads()) assertArrayEquals(Files.readAllBytes(Phone.data.resolve("site/papaya.png")), Files.readAllBytes(upload.toPath()));
	}

	@Test
	public void opensPicturesPlaysSoundsAndSavesOtherFiles() throws Exception {
		Phone.signedIn();
		Connection bob = Connection.create(0);
		bob.open("127.0.0.1", Phone.port);
		bob.send(LinkTest.signInMessage("bob", "hunter2"));
		ChatTest.next(bob, 0);
		String site = "http://127.0.0.1:" + Phone.port + "/";
		Widget chat = Papaya.app.chat("bob", "Bob Baker", true);
		int before = chat.items.size();
		// Each line goes to alice as a code 20 chat message; the bracketed forms become attachment
		// items in the chat.
		for (String line : new String[] {"[Picture " + site + "papaya.png ]", "[File " + site + "notes.txt ]", "[File " + site + "ding.wav ]"}) {
			Vector message = new Vector();
			message.addElement(new Integer(20));
			message.addElement("alice");
			message.addElement(line);
			bob.send(message);
		}
		Phone.await(() -> chat.items.size() == before + 3);
		// The first new item is the picture; FIRE opens it on a page whose data must be an Image.
		chat.selectedIndex = before;
		Phone.press(Canvas.FIRE);
		Phone.await(() -> "Picture".equals(Papaya.app.active().name) && ((HtmlPage)Papaya.app.active()).current != null);
		assertTrue(((HtmlPage)Papaya.app.active()).current.data instanceof Image);

		// The picture page took the front, so the chat is shown again before its next item is
		// used.
		Papaya.app.chat("bob", "Bob Baker", true);
		chat.selectedIndex = before + 1;
		Phone.press(Canvas.FIRE);
		// A text file has no player, so a browser asks for a folder; Ok (3) in root1/saved stores
		// it there.
		browse(3, "root1/", "saved/");
		Path saved = Phone.data.resolve(".microemulator/filesystem/root1/saved/notes.txt");
		Phone.await(() -> Files.exists(saved));
		assertArrayEquals(Files.readAllBytes(Phone.data.resolve("site/notes.txt")), Files.readAllBytes(saved));

		// a sound plays
		chat.selectedIndex = before + 2;
		Phone.press(Canvas.FIRE);
		// A set player shows the sound was handed to playback, and the main screen must still be
		// current afterwards.
		Phone.await(() -> Papaya.app.player != null);
		Thread.sleep(300);
		assertTrue(Papaya.display.getCurrent() == Papaya.app);
		// the chat test starts with a chat of its own
		Papaya.app.close(chat);
		bob.disconnect();
	}
}
