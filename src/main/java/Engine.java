import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The screens the main screen shows, and what scripts read of it: key state by game action,
 * resources, fonts and the screen size.
 */
public abstract class Engine extends Session {
	static Engine manager;
	/**
	 * Indexed by game action. MIDP's action values stay below 16, and 0 stands for a key with
	 * none.
	 */
	private static boolean[] held = new boolean[16];
	private static boolean[] pressed = new boolean[16];
	private static boolean[] released = new boolean[16];

	Vector screens = new Vector();
	int activeIndex = -1;
	Hashtable resources = new Hashtable();
	Font defaultFont = Font.getDefaultFont();
	int screenWidth;
	int screenHeight;
	int primaryValue;
	int secondaryValue;

	Engine() {
		manager = this;
		// Size at build time. AppMain.paint refreshes it on every paint.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	static boolean isKeyHeld(int action) {
		return held[action];
	}

	static boolean wasKeyReleased(int action) {
		return released[action];
	}

	static void resetKeys() {
		// Leaves held as it is, so keys still down stay down.
		for (int i = 0; i < pressed.length; i++) pressed[i] = released[i] = false;
	}

	boolean wasKeyPressed(int action) {
		return pressed[action];
	}

	/**
	 * Keeps the key state that scripts read.
	 */
	protected void keyPressed(int keyCode) {
		int action = actionOf(keyCode);
		held[action] = pressed[action] = true;
	}

	protected void keyReleased(int keyCode) {
		int action = actionOf(keyCode);
		held[action] = false;
		released[action] = true;
	}

	/**
	 * The game action of a key, or 0 for a key that has none.
	 */
	int actionOf(int keyCode) {
		try {
			return getGameAction(keyCode);
		}
		catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * Frees what a closed script screen holds.
	 */
	void release(BytecodeScreen screen) {
		screen.images.removeAllElements();
		screen.pool.removeAllElements();
		resetKeys();
	}
}
