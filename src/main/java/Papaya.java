/*
 * Starts the application once and sets up the shared statics other classes read: the display, the
 * main screen, the app and the chat input. It also offers a text prompt that blocks until the user
 * answers. startApp reads the gateway, host, port, transport and start URL from the application
 * properties and passes the URL to the main screen. showInput puts a text box on screen and clears
 * inputText, commandAction fills it, and getInput polls it every 100 ms on the calling thread.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: reads the settings from the JAD, creates the main screen and opens the link.
 */
public final class Papaya extends MIDlet implements CommandListener {
	static Papaya midlet;
	static Display display;
	static AppMain app;
	static Engine engine;
	static Displayable mainScreen;
	static Displayable returnScreen;
	static ChatInput chatInput;

	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
	private TextBox input;
	private String inputText;

	protected void startApp() {
		// startApp runs again after each resume from pause, so a set app field means everything is
		// already built.
		if (app != null) return;
		midlet = this;
		display = Display.getDisplay(this);
		HttpTransport.serverAddress = getAppProperty("Papaya-Gateway");
		// Papaya-Port and Papaya-Transport must hold integers, or parseInt throws
		// NumberFormatException and start-up stops here.
		app = new AppMain(getAppProperty("Papaya-Host"), Integer.parseInt(getAppProperty("Papaya-Port")),
			Integer.parseInt(getAppProperty("Papaya-Transport")));
		mainScreen = app;
		chatInput = new ChatInput();
		display.setCurrent(app);
		app.start(getAppProperty("Papaya-StartUrl"));
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	static void exit() {
		midlet.notifyDestroyed();
	}

	/**
	 * Shows a text box; getInput waits for its answer.
	 */
	void showInput(String title, String text, int max, int constraints) {
		try {
			input = new TextBox(title, text, max, constraints);
		}
		catch (IllegalArgumentException e) {
			// TextBox rejects initial text that exceeds max or breaks the constraints, so the box
			// then opens empty instead of failing.
			input = new TextBox(title, "", max, constraints);
		}
		input.addCommand(okCommand);
		input.addCommand(cancelCommand);
		input.setCommandListener(this);
		// Cleared before the box shows, so getInput waits for this box's answer rather than
		// returning an earlier one.
		inputText = null;
		display.setCurrent(input);
	}

	/**
	 * Waits for OK (the text) or Cancel (""), then shows the main screen again when asked to.
	 */
	String getInput(boolean restore) {
		// The loop only ends when commandAction runs on another thread.
		while (inputText == null) {
			try {
				Thread.sleep(100);
			}
			catch (InterruptedException e) {
			}
		}
		if (restore) display.setCurrent(mainScreen);
		return inputText;
	}

	public void commandAction(Command command, Displayable displayable) {
		// Cancel gives an empty string, so getInput never returns null once answered.
		inputText = command.getCommandType() == Command.OK ? input.getString() : "";
	}
}
