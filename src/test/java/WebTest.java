/*
 * Tests of the app's browser against a booted phone. Each test opens a page, moves focus to items
 * by their text, presses keys or answers prompts, and waits with Phone.await for the page to reach
 * a state before asserting on the drawn text. The waits read HtmlPage fields directly, and the
 * back command goes straight to Papaya.app's commandAction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Web pages: links, images, history, forms by GET and POST, the app's form buttons and sign-in.
 */
public class WebTest {
	@Before
	public void boot() throws Exception {
		Phone.boot();
	}

	@Test
	public void followsLinksShowsImagesAndGoesBack() throws Exception {
		HtmlPage page = Phone.open("index.html");
		Phone.focus("A picture");
		Phone.press(Canvas.FIRE);
		// Following the picture link counts as done only when the page's current item has an Image
		// as its data.
		Phone.await(() -> page.current.data instanceof Image);
		Papaya.app.commandAction(AppMain.backCommand, Papaya.app);
		// Both the URL and loadMode are checked, so a URL already back on index.html with loadMode
		// not yet 0 does not end the wait.
		Phone.await(() -> page.currentUrl.endsWith("/index.html") && page.loadMode == 0);
		Phone.focus("Text styles");
		Phone.press(Canvas.FIRE);
		Phone.await(() -> page.currentUrl.endsWith("/styles.html") && page.loadMode == 0);
		// the inline picture arrives as its link's data
		Phone.await(() -> {
			// This passes once any Url item on the page has non-null data, which is how the inline
			// picture shows it has arrived.
			for (int i = 0; i < page.items.size(); i++) if (page.items.elementAt(i) instanceof Url && ((Url)page.items.elementAt(i)).data != null) return true;
			return false;
		});
		// The page text is also the assertion's message, so a failure prints what was drawn; the
		// quotes, the literal <b> and the literal &lt; must all appear as text.
		assertTrue(Phone.text(page), Phone.text(page).contains("\"quotes\" ABC <b> &lt;"));
	}

	@Test
	public void fillsAndSendsFormsByGetAndPost() throws Exception {
		HtmlPage page = Phone.open("form.html");
		// fields without a name are drawn and typed into; such a submit outside a form sends nothing
		Phone.focus("unnamed");
		Phone.press('X');
		Phone.focus("unnamedX");
		Phone.focus("No name");
		Phone.press(Canvas.FIRE);
		assertTrue(page.currentUrl.endsWith("/form.html"));
		Phone.focus("note");
		// The asserted note value, helloXb, is what this run of presses, key code -8 included,
		// must leave in the field.
		Phone.press('X');
		Phone.press('2');
		Phone.press('2');
		Phone.press(-8);
		Phone.press('2');
		Phone.press('2');
		Phone.focus("secret");
		Phone.press(Canvas.FIRE);
		Phone.answer("pw");
		Phone.focus("phone");
		Phone.press('5');
		Phone.press('1');
		Phone.focus("news");
		Phone.press(Canvas.FIRE);
		Phone.focus("large");
		Phone.press(Canvas.FIRE);
		Phone.focus("words");
		Phone.press(Canvas.FIRE);
		Phone.answer("kept");
		Phone.press(Canvas.FIRE);
		// Editing words a second time and answering null keeps the earlier value, kept, as the GET
		// echo below asserts.
		Phone.answer(null);
		Phone.focus("Send by GET");
		Phone.press(Canvas.FIRE);
		Phone.await(() -> page.loadMode == 0 && page.currentUrl.contains("/echo-get?"));
		// The echo lists the named fields in page order from GET on; the unnamed field and the No
		// name button add nothing, and news and size carry what their FIRE presses chose.
		assertEquals("GET /echo-get\nnote = helloXb\nsecret = pw\nphone = 51\nnews = yes\nsize = large\nwords = kept\nkind = get\ngo = Send by GET\n",
			Phone.text(page).substring(Phone.text(page).indexOf("GET")));
		Papaya.app.commandAction(AppMain.backCommand, Papaya.app);
		Phone.await(() -> page.currentUrl.endsWith("/form.html") && page.loadMode == 0);
		Phone.focus("Send by POST");
		Phone.press(Canvas.FIRE);
		Phone.await(() -> page.currentUrl.endsWith("/echo-post") && page.loadMode == 0);
		// The POST echo holds that form's own note, empty, so the values typed earlier went only
		// with the GET form.
		assertTrue(Phone.text(page), Phone.text(page).contains("POST /echo-post\nnote = \nagree = yes\ngo = Send by POST\n"));
	}

	@Test
	public void sendsTheAppsFormButtonsToTheServer() throws Exception {
		Phone.open("actions.html");
		Phone.focus("firstname");
		Phone.press('Z');
		Phone.focus("Register");
		// The screen count is read before the press so the wait can tell when Register has pushed
		// a new screen.
		int screens = Papaya.app.screens.size();
		Phone.press(Canvas.FIRE);
		// The new active screen must also reach loadMode 0 and have a current item before its name
		// and text are read.
		Phone.await(() -> Papaya.app.screens.size() > screens && ((HtmlPage)Papaya.app.active()).loadMode == 0 && ((HtmlPage)Papaya.app.active()).current != null);
		assertEquals("Action 2", Papaya.app.active().name);
		// the inputs are sent in page order, the first name with the typed letter
		assertTrue(Phone.text(Phone.page()), Phone.text(Phone.page()).matches("(?s)GET /action\ncode = 2\nfield1 = .*\nfield3 = [^\n]*Z\n.*"));
	}

	@Test
	public void refusesAWrongPassword() throws Exception {
		Phone.open("index.html");
		LinkTest.signIn("alice", "wrong");
		Phone.await(() -> Papaya.display.getCurrent() instanceof Alert);
		assertEquals("Wrong name or password", ((Alert)Papaya.display.getCurrent()).getString());
		Papaya.display.setCurrent(Papaya.app);
	}
}
