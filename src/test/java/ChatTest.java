/*
 * Drives the signed-in phone through a chat with a second client and through the colour picker,
 * checking both the screens and what reaches the other side. next drains a raw Connection until a
 * message with the wanted code arrives. The chat test signs bob in and finds him among the
 * friends. It sends him a line with an emoticon from the grid, gets his reply and searches the
 * chat with Find, then closes it so later tests start without it. The colour test checks that Back
 * leaves the colour unchanged and that a pick reaches the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * Friends, chat with emoticons, Find, and the colour item; bob is a second, plain client on the
 * app's own transport classes.
 */
public class ChatTest {

	/**
	 * Each poll reads every queued message and keeps the last one whose first element equals code;
	 * other messages are consumed and lost to later calls.
	 */
	static Vector next(Connection link, int code) throws InterruptedException {
		Vector[] found = new Vector[1];
		Phone.await(() -> {
			byte[] bytes;
			while ((bytes = link.nextMessage()) != null) {
				Vector m = (Vector)ByteUtil.deserialize(bytes);
				if (((Integer)m.elementAt(0)).intValue() == code) found[0] = m;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void chatsWithAFriendWithSmileysAndFindsLines() throws Exception {
		Phone.signedIn();
		Connection bob = Connection.create(0);
		bob.open("127.0.0.1", Phone.port);
		Vector signIn = LinkTest.signInMessage("bob", "hunter2");
		bob.send(signIn);
		// Code 0 is the sign-in reply, so waiting for it makes bob online before alice's friends
		// list is checked.
		next(bob, 0);
		ListEntry friends = (ListEntry)Phone.showFirst(ListEntry.class);
		// values holds the friends who are online; one entry means bob's sign-in has reached
		// alice.
		Phone.await(() -> friends.values.size() == 1);
		assertEquals("Bob Baker", ((ChatEntry)friends.values.elementAt(0)).getLabel());

		// DOWN then FIRE opens a chat with the friend, whose name the chat keeps in its options.
		Phone.press(Canvas.DOWN);
		Phone.press(Canvas.FIRE);
		Widget chat = Papaya.app.active();
		assertEquals("Bob Baker", chat.options.elementAt(3));
		Phone.press(Canvas.FIRE);
		Phone.await(() -> Papaya.display.getCurrent() == Papaya.chatInput);
		Papaya.chatInput.setString("hi ");
		Papaya.chatInput.commandAction(ChatInput.smileyCommand, Papaya.chatInput);
		Phone.await(() -> Papaya.display.getCurrent() instanceof EmoticonGrid);
		EmoticonGrid grid = (EmoticonGrid)Papaya.display.getCurrent();
		// RIGHT moves to the second emoticon; FIRE inserts its text ":D" after the typed "hi ".
		grid.keyPressed(grid.getKeyCode(Canvas.RIGHT));
		grid.keyPressed(grid.getKeyCode(Canvas.FIRE));
		assertEquals("hi :D", Papaya.chatInput.getString());
		Papaya.chatInput.commandAction(ChatInput.sendCommand, Papaya.chatInput);
		// Code 20 carries a chat line, and element 2 is its text as bob receives it.
		assertEquals("hi :D", next(bob, 20).elementAt(2));

		Vector line = new Vector();
		line.addElement(new Integer(20));
		line.addElement("alice");
		line.addElement("hello alice");
		bob.send(line);
		// Two items are alice's sent line and bob's reply, labelled "Me" and with bob's full name.
		Phone.await(() -> chat.items.size() == 2);
		assertEquals("Me: hi :D", AppMain.labelOf(chat, chat.items.elementAt(0)));
		assertEquals("Bob Baker: hello alice", AppMain.labelOf(chat, chat.items.elementAt(1)));

		Papaya.app.commandAction(AppMain.findCommand, Papaya.app);
		Phone.answer("hello");
		// Only bob's line contains "hello", so Find leaves one entry.
		assertEquals(1, Papaya.app.entries(chat).size());
		// bob leaves: he stays a friend, no longer online
		bob.disconnect();
		// bob stays a child of the list but leaves values.
		Phone.await(() -> friends.values.isEmpty() && friends.children.size() == 1);
		// the files test starts with a chat of its own
		Papaya.app.close(chat);
	}

	@Test
	public void picksAColourOrLeavesTheGridWithBack() throws Exception {
		Phone.signedIn();
		ListItem colours = (ListItem)Phone.showFirst(ListItem.class);
		// The colour starts as white; two RIGHT presses reach the red cell.
		assertEquals(0xffffff, colours.color);
		Phone.press(Canvas.FIRE);
		Phone.await(() -> Papaya.display.getCurrent() instanceof EmoticonGrid);
		EmoticonGrid grid = (EmoticonGrid)Papaya.display.getCurrent();
		grid.keyPressed(grid.getKeyCode(Canvas.RIGHT));
		grid.commandAction(new Command("Back", Command.BACK, 1), grid);
		Phone.await(() -> Papaya.display.getCurrent() == Papaya.app);
		// Gives any colour sent by Back time to reach the server, so the null check shows none was
		// sent.
		Thread.sleep(300);
		assertNull(Phone.server.colours.get("alice"));
		Phone.press(Canvas.FIRE);
		Phone.await(() -> Papaya.display.getCurrent() instanceof EmoticonGrid);
		grid = (EmoticonGrid)Papaya.display.getCurrent();
		grid.keyPressed(grid.getKeyCode(Canvas.RIGHT));
		grid.keyPressed(grid.getKeyCode(Canvas.RIGHT));
		grid.keyPressed(grid.getKeyCode(Canvas.FIRE));
		assertEquals(0xff0000, colours.color);
		Phone.await(() -> Integer.valueOf(0xff0000).equals(Phone.server.colours.get("alice")));
	}
}
