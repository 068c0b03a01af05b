/*
 * Tests server menus, a script game and script built-ins. pixel and drawsRed read the game's first
 * image, and run wraps a function body in a fixed script header and calls f on a fresh
 * BytecodeScreen. The menu test opens the second entry and waits for the game's answer drawn in
 * red. It holds RIGHT and checks that a shape moves right, then holds FIRE and checks that the
 * game leaves for the session's home page and drops its images. The sprite test builds a 130-frame
 * sheet from the sample and checks the last frame and an added palette.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Server menus and script games: the menu after sign-in, a game chosen from it drawing with its
 * resources, moving with the keys, asking the server and leaving for a web page; and the
 * script built-ins the games rest on.
 */
public class ScriptTest {

	static int pixel(BytecodeScreen game, int x, int y) {
		// getRGB gives ARGB, so the mask drops alpha to compare plain RGB.
		int[] rgb = new int[1];
		((Image)game.images.elementAt(0)).getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	static boolean drawsRed(BytecodeScreen game) {
		// Scans row 24 from x 4 to 59 for the font's red.
		for (int x = 4; x < 60; x++) if (pixel(game, x, 24) == 0xc80000) return true;
		return false;
	}

	@Test
	public void menuOpensAGameThatDrawsMovesAsksAndLeaves() throws Exception {
		Phone.signedIn();
		Widget menu = Phone.showFirst(ChoiceItem.class);
		Vector labels = new Vector();
		for (int i = 0; i < Papaya.app.entries(menu).size(); i++) labels.addElement(AppMain.labelOf(menu, Papaya.app.entries(menu).elementAt(i)));
		assertEquals("walk(0/8)", labels.elementAt(0));
		assertTrue(((String)labels.elementAt(1)).startsWith("Session - 0:"));
		assertEquals("Level(3)", labels.elementAt(2));
		// DOWN moves to the second entry, and FIRE opens its game.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Phone.await(() -> Papaya.app.active() instanceof BytecodeScreen);
		BytecodeScreen game = (BytecodeScreen)Papaya.app.active();
		// the answer to its question (20 + 22) is drawn in the bitmap font's red
		Phone.await(() -> game.images.size() > 0 && drawsRed(game));
		assertNotEquals(0xffffff, pixel(game, 41, 68));
		// The script reads keys once a frame, so the key is held instead of pressed.
		Phone.hold(Canvas.RIGHT);
		Phone.await(() -> pixel(game, 41, 68) == 0xffffff && pixel(game, 55, 68) != 0xffffff);
		Phone.hold(Canvas.FIRE);
		Phone.await(() -> Papaya.app.active() instanceof HtmlPage && ((HtmlPage)Papaya.app.active()).currentUrl.contains("/home.html?sid=" + Papaya.app.sessionId));
		// Leaving the game empties its image list.
		assertTrue(game.images.isEmpty());
	}

	/** Runs a script whose function f has the given body and returns what f returns. */
	static Object run(int... body) throws Exception {
		Phone.boot();
		// BytecodeScreen calls reach the app through Papaya.engine.
		Papaya.engine = Papaya.app;
		// head is put unchanged before every body.
		int[] head = {1, 0, 1, 0, 'f', 3, 0, 52, 4, 0, 27, 3, 0, 0};
		byte[] code = new byte[head.length + body.length];
		for (int i = 0; i < code.length; i++) code[i] = (byte)(i < head.length ? head[i] : body[i - head.length]);
		// f is called directly on the new screen, which is never shown.
		return new BytecodeScreen("test", 0, 1, 0, null, new String[0], code, 0, 0).callFunction("f", null);
	}

	@Test
	public void reversesListsInPlaceAndFindsFirstAndLast() throws Exception {
		Vector reversed = (Vector)run(48, 1, 48, 2, 48, 3, 33, 3, 0, 27, 4, 0, 32, 4, 0, 46, 21, 1, 1, 32, 4, 0, 24);
		assertEquals("[3, 2, 1]", reversed.toString());
		int[] find = {34, 6, 0, 'a', 'b', 'c', 'a', 'b', 'c', 34, 2, 0, 'b', 'c', 46, 29, 2, 24};
		assertEquals(new Integer(1), run(find));
		// Changing the byte at index 15 turns a search for the first "bc" in "abcabc" (1) into one
		// for the last (4).
		find[15] = 30;
		assertEquals(new Integer(4), run(find));
	}

	@Test
	public void spriteSheetsDrawEveryFrameAndGiveEachPalette() throws Exception {
		Phone.boot();
		// the sample sheet's one frame 130 times over
		byte[] one = Files.readAllBytes(Paths.get("stubs/data/resources/sprites.bin"));
		// The table starts at 8 plus the 16-bit big-endian value in bytes 5 and 6; all bytes
		// before it are copied once.
		int table = 8 + ((one[5] & 0xff) << 8 | one[6] & 0xff);
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		sheet.write(one, 0, table);
		// The 8 bytes at the table start are repeated 130 times, then everything after them 130
		// times.
		for (int i = 0; i < 130; i++) sheet.write(one, table, 8);
		for (int i = 0; i < 130; i++) sheet.write(one, table + 8, one.length - table - 8);
		byte[] bytes = sheet.toByteArray();
		// Byte 3 is set to the new frame count, 130.
		bytes[3] = (byte)130;
		SpriteSheet sprites = new SpriteSheet(bytes);
		Image image = Image.createImage(16, 16);
		int[] rgb = new int[1];
		// Frame 129 is the last of 130; drawFrameRegion below must give the same pixel at (8, 8).
		sprites.drawFrame(129, 0, 0, 0, 0, image.getGraphics());
		image.getRGB(rgb, 0, 1, 8, 8, 1, 1);
		assertEquals(0x3c1e00, rgb[0] & 0xffffff);
		// Paints over the first result so the second check sees only drawFrameRegion's pixel.
		image.getGraphics().fillRect(0, 0, 16, 16);
		sprites.drawFrameRegion(129, 0, 0, 0, 0, 0, image.getGraphics());
		image.getRGB(rgb, 0, 1, 8, 8, 1, 1);
		assertEquals(0x3c1e00, rgb[0] & 0xffffff);

		byte[] palette = sprites.getPaletteBytes(0);
		palette[8] = 1;
		// The sheet has one palette, so the changed copy gets index 1.
		assertEquals(1, sprites.addPalette(palette));
		assertArrayEquals(palette, sprites.getPaletteBytes(1));
	}
}
