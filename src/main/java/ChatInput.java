/*
 * A single text box is pointed at one chat screen by open(). Send builds a code 20 message holding
 * the friend id from the chat's options slot 0 and the text, sends it through the app's
 * connection, and adds the line to the chat as kind 0. Every command except Smiley then returns to
 * the main screen; Smiley opens EmoticonGrid with this box as the return screen, and insertText
 * places a pick at the caret.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The text box of a chat: Send sends the line to the chat's friend, Smiley picks an emoticon
 * into the text.
 */
public final class ChatInput extends TextBox implements CommandListener {
	static final Command sendCommand = new Command("Send", Command.OK, 1);
	static final Command smileyCommand = new Command("Smiley", Command.SCREEN, 2);
	private static final Command backCommand = new Command("Back", Command.BACK, 3);
	private Widget chat;

	ChatInput() {
		super("Chat", "", 512, TextField.ANY);
		addCommand(sendCommand);
		addCommand(smileyCommand);
		addCommand(backCommand);
		setCommandListener(this);
	}

	void open(Widget chat) {
		this.chat = chat;
		setTitle(chat.name);
		Papaya.display.setCurrent(this);
	}

	void insertText(String text) {
		insert(text, getCaretPosition());
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == smileyCommand) {
			// The image cache is created once, sized to the emoticon list.
			if (EmoticonGrid.images == null) EmoticonGrid.images = new Image[EmoticonGrid.emoticons.length];
			Papaya.returnScreen = this;
			Papaya.display.setCurrent(new EmoticonGrid());
			return;
		}
		// Empty text sends nothing, but the box still returns to the main screen.
		if (command == sendCommand && getString().length() > 0) {
			Vector message = new Vector();
			message.addElement(new Integer(20));
			message.addElement(chat.options.elementAt(0));
			message.addElement(getString());
			Papaya.app.connection.send(message);
			chat.items.addElement(new ChatMessage(0, getString()));
			setString("");
		}
		Papaya.display.setCurrent(Papaya.mainScreen);
	}
}
