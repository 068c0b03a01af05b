import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;

import org.junit.Test;

/**
 * The phone book: the phonebook button sends the phone's contacts, shows them as a list that
 * Find searches, and a contact the phone lost comes back from the server into the phone.
 */
public class PhoneBookTest {

	static void pressPhoneBook() throws Exception {
		Phone.open("actions.html");
		Phone.focus("Phone book");
		Phone.press(Canvas.FIRE);
	}

	@Test
	public void sendsShowsFindsAndRestoresContacts() throws Exception {
		Phone.signedIn();
		Path contacts = Phone.data.resolve("contacts.txt");
		Path kept = Phone.data.resolve("books/alice.txt");
		pressPhoneBook();
		Phone.await(() -> Files.exists(kept));
		// Kept lines join name, numbers, email and company with |, put ; between several numbers,
		// and use ~ for an empty field.
		assertEquals("[Alice Archer|+44 7700900001|alice@example.org|~, Bob Baker|+44 20 7946 0011;+44 7700900011|~|Bakery Ltd, [New]|+1 5550303|~|~]",
			Files.readAllLines(kept).toString());
		Widget book = Phone.showFirst(screen -> "Phone book".equals(((Widget)screen).name));
		assertEquals(3, Papaya.app.entries(book).size());
		Papaya.app.commandAction(AppMain.findCommand, Papaya.app);
		// Only "[New]" has a number containing 5550.
		Phone.answer("5550");
		assertEquals("[New]", ((ContactRecord)Papaya.app.entries(book).elementAt(0)).getLabel());
		assertEquals(1, Papaya.app.entries(book).size());

		List<String> lines = Files.readAllLines(contacts, StandardCharsets.UTF_8);
		// Drops the second line of the phone's file; the wait below expects bob's second number
		// back, so that line held bob.
		lines.remove(1);
		Files.write(contacts, lines, StandardCharsets.UTF_8);
		pressPhoneBook();
		Phone.await(() -> {
			try {
				return new String(Files.readAllBytes(contacts), StandardCharsets.UTF_8).contains("+44 7700900011");
			}
			catch (Exception e) {
				return false;
			}
		});
		String restored = Files.readAllLines(contacts, StandardCharsets.UTF_8).get(2);
		// 106 and 109 are the JSR 75 ids of Contact.NAME and Contact.ORG, written before each
		// value in the file.
		assertTrue(restored, restored.contains("106:0:Baker;Bob;;;") && restored.contains("+44 20 7946 0011") && restored.contains("109:0:Bakery Ltd"));
	}

	@Test
	public void aListWithoutStructuredNamesGetsTheNameFormatted() throws Exception {
		// Refusing NAME leaves FORMATTED_NAME as the only place for the name.
		ContactList list = new ContactList(Files.createTempDirectory("pim").resolve("contacts.txt").toString()) {
			public boolean isSupportedField(int field) {
				return field != Contact.NAME && super.isSupportedField(field);
			}
		};
		Hashtable values = new Hashtable();
		// Keys 0 and 1 give the family and given name, which come out as "Bob Baker".
		values.put(new Integer(0), "Baker");
		values.put(new Integer(1), "Bob");
		ContactRecord record = new ContactRecord(values);
		Contact contact = list.createContact();
		record.saveToContact(list, contact);
		assertEquals("Bob Baker", contact.getString(Contact.FORMATTED_NAME, 0));
		// Replacing must overwrite the formatted name rather than add a second value.
		record.replaceInContact(list, contact);
		assertEquals(1, contact.countValues(Contact.FORMATTED_NAME));
		assertEquals("Bob Baker", contact.getString(Contact.FORMATTED_NAME, 0));
	}
}
