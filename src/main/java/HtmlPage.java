/*
 * Turns HTML bytes into a flat Vector of Message items (text runs, breaks, images, form controls,
 * tab and position marks), lays them out and draws them, and lets keys move focus, scroll, edit
 * fields, follow links and submit forms. loadUrl builds a pending Url and asks the shared AppMain
 * model to fetch it. When data arrives, parseHtml or showImage makes pending the current page,
 * records it in a history of at most 20 entries and rebuilds items and links. paint measures every
 * item, wraps the items into lines and stores each item's page y in its count, which handleKey
 * later reads to decide whether to move focus or scroll. Focusable items are numbered 1 to
 * current.index, and links holds one entry per number (an href, or null for a form control), so
 * the two must stay in step.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** A simple HTML renderer
      * and form and link handler
      */
    public final class HtmlPage extends Widget
    {
      /**
       * The page on screen. Its index doubles as the count of focusable items, and its data holds
       * either the decoded page text or an Image.
       */
      protected Url        current = null;
      /**
       * The Url being fetched. parseHtml and showImage take it over as current and call build on
       * it, so it must be set before either runs.
       */
      protected Url        pending = null;
      /**
       * Element n-1 belongs to focus number n: the anchor's href string, or null for a form
       * control. Select, typing and backspace branch on which one it is.
       */
      private Vector      links = new Vector();
      /**
       * Newest first: element 0 is the URL on screen, and the list is capped at 20 entries.
       */
      Vector      history = new Vector();
      /**
       * Pixels of laid-out content scrolled above the top of the view.
       */
      private int         scrollY = 0;
      /**
       * Total laid-out height from the last paint. Until the first paint it is 0, so the scrolling
       * keys leave scrollY unchanged.
       */
      private int         contentHeight = 0;
      /**
       * Height of the last paint area, kept so handleKey can tell what is visible.
       */
      private int         viewHeight = 0;
      /**
       * Focus number of the highlighted item, matched against Message.index. 0 means nothing is
       * focused.
       */
      protected int       focusedLink = 0;
      protected String 	 currentUrl = "";
      protected Vector    formList = new Vector();
      String baseUrl = "";
      /**
       * Besides the meanings noted, 2 and 3 stop parseHtml from pushing the page onto history, and
       * any positive value reserves 20 px at the top for the status bar that paint draws.
       */
      public int loadMode = 0; // 2 = deleting, other positive values = loading
      private AppMain model;
      /**
       * Time of the last multi-tap key. A repeat press of the same key within 1000 ms cycles the
       * last letter instead of adding a new one.
       */
      private long lastKeyTime = 0L;
      
	  /**
     * Creates a page from a URL.
     */
	public HtmlPage(String title, int flags, String url) {
		// The title, the constant 6 and a fresh Vector go to Widget. The fetch starts at once, so
		// paint shows "Loading..." until data arrives.
		super(title, 6, new Vector(), flags);
		model = AppMain.app;
		loadUrl(url);
	}
	
	public HtmlPage(String title, int flags, String originalUrl, byte[] data)
	{
		// Builds a page from bytes already in hand. An empty Url is set as pending because
		// parseHtml promotes pending to current and calls build on it.
		super(title, 6, new Vector(), flags);
		model = AppMain.app;
		baseUrl = originalUrl;
		pending = new Url("", null);
		parseHtml(data);
	}	

	private void loadUrl(String url)
	{
		// A leading '!' strips the mark and hands the resolved address to the device through
		// platformRequest instead of fetching it. If that throws, the message is left in
		// model.errorMessage for the application to show.
		boolean paypal = false;
		
		if (url.startsWith("!")) {
			paypal = true;
			url = url.substring(1);
		}
		
		// Resolved against current, which is null on the first load.
		pending = new Url(url, current);
		
		if (paypal) {
			try {
				Papaya.midlet.platformRequest(pending.build());
			} catch (Exception e) {
				model.errorMessage = "Paypal doesn't work on your phone. Please go to appsite.example [http://appsite.example] on your computer.";
			}
		} else {
		
		// Both markers must be present. "myphoto?sid=" with upload=1 sets pendingResult to 3052,
		// and with upload=2 sets it to 1059. No page is fetched in either case, and every other
		// address goes to model.openPage.
		if ((pending.build().indexOf("myphoto?sid=") > -1) && (pending.build().indexOf("upload=1") > -1)) {
			model.pendingResult = 3052;
		} else if ((pending.build().indexOf("myphoto?sid=") > -1) && (pending.build().indexOf("upload=2") > -1)) {
			model.pendingResult = 1059;
		} else {	
		
			model.openPage(this, pending);
			}
		}
	}

	/**
       * Displays the topmost history item.
       */
      protected final void goBack() {
        // Needs at least two entries: the page shown at 0 and the page before it.
        if (history.size() > 1) {
          history.removeElementAt(0); // pop current
          String url = (String)history.elementAt(0);
          // This entry is removed too because parseHtml inserts the URL at 0 again once the page
          // loads. Keeping it would list the page twice.
          history.removeElementAt(0); // prepare for re-push
          loadUrl(url);
        }
      }

      /**
       * Processes a retrieved image.
       */
      protected final void showImage(byte[] bytes)
      {
    	// Promotes pending and records history like parseHtml does, but whatever the loadMode. The
    	// decoded Image in current.data makes paint draw only the image at the top left. If
    	// createImage throws, the exception reaches the caller after current and history have
    	// already changed.
    	current = pending;
        history.insertElementAt(current.build(), 0);
        // Drops the oldest entry to keep at most 20.
        if (history.size() > 20) {
          history.removeElementAt(history.size()-1);
        }

		current.data = Image.createImage(bytes, 0, bytes.length);
      }

      /**
       * Processes a retrieved HTML page.
       */
      protected final void parseHtml(byte[] bytes)
      {
        // Makes one pass over the characters with a StringBuffer. Text between tags becomes a kind
        // 1 item when the next '<' arrives, and each complete tag is split into a lowercase name
        // and a params Hashtable, then handled. These ints act as on/off switches, not nesting
        // counters: one </b> clears bold even after two <b>.
        int inTag = 0;
        int inQuote = 0;
        int preformatted = 0; 
        int inLink = 0;
        int inHead = 0; // title, etc
        int emFlag = 0;
        int strongFlag = 0;
        int italicFlag = 0;
        int boldFlag = 0;
        int underlineFlag = 0;
        int bigFlag = 0;
        int smallFlag = 0;
        // RGB colour given to each item. Entering or leaving a link XORs it with 0xff, so <a>x</a>
        // turns 0 into 0xff and then back into 0.
        int colorValue = 0;
        int inScript = 0; // script text is skipped

        StringBuffer buffer = new StringBuffer();

        // Focus and scroll are reset because items are about to be rebuilt. pending goes back to
        // null once taken, and loadUrl or a form submit sets it again.
        current = pending;
        currentUrl = current.build();
        
        focusedLink = 0;
        scrollY = 0;
        contentHeight = 0;
        
        pending = null;

        // convert to text
        String allInput = ByteUtil.decodeUtf8(bytes, 0, bytes.length);

        // items is the list inherited from Widget, which paint and handleKey walk.
        items.removeAllElements();
        links.removeAllElements();

        // current.index counts focusable items as they are found, so each parse numbers them from
        // 1.
        current.index = 0;
        // loadMode 2 or 3 leaves history untouched, so a page shown in those modes is not pushed a
        // second time.
        if (loadMode != 2 && loadMode != 3) {
	        history.insertElementAt(current.build(), 0);
        }
        if (history.size() > 20) {
            history.removeElementAt(history.size()-1);
        }
        // When an earlier page exists, a synthetic link with href "#" comes first. It becomes
        // focus number 1, and handleKey treats "#" as goBack.
        if (history.size() > 1) {
        	allInput = "<a href=\"#\">Go back</a><br>"+allInput;
        }

        for (int index = 0; index < allInput.length(); index++) {
          Message newLink = null; // if found
          int f = 0; // font flags
          // The font is rebuilt on every iteration from the current switches, so an item gets the
          // state in force when its closing '<' or '>' is reached. Later checks win: small beats
          // strong, strong beats big, and link text is always underlined.
          int h = Font.SIZE_SMALL; // font height
          if (emFlag != 0 || boldFlag != 0) f |= Font.STYLE_BOLD;
          if (italicFlag != 0) f |= Font.STYLE_ITALIC;
          if (underlineFlag != 0) f |= Font.STYLE_UNDERLINED;
          if (bigFlag != 0) h = Font.SIZE_LARGE;
          if (strongFlag != 0) h = Font.SIZE_MEDIUM;
          if (smallFlag != 0) h = Font.SIZE_SMALL;
          if (inLink != 0) f |= Font.STYLE_UNDERLINED;
          char ch = allInput.charAt(index);
          // Quotes matter only inside a tag, so that a '>' in an attribute value does not end the
          // tag. Quotes in plain text are ignored.
          if (inQuote != 0) {
            if (ch == '"')
              inQuote = 0;
          } else if (inTag != 0 && ch == '"') {
            inQuote = 1;
          } else if (inTag == 0 && ch == '<') {
            String plain = new String(buffer);
            if (preformatted == 0) {
              plain = ByteUtil.decodeEntities(plain);
            } else {
              // Inside pre, each CRLF loses its CR and each run of spaces shrinks to one. For
              // example "a   b\r\nc" becomes "a b\nc". The kept '\n' is what paint uses to force a
              // line break.
              int p;
              while ((p = plain.indexOf("\r\n")) != -1)
                plain = plain.substring(0, p) + plain.substring(p + 1);
              while ((p = plain.indexOf("  ")) != -1)
                plain = plain.substring(0, p) + plain.substring(p + 1);
              plain = ByteUtil.decodeEntities(plain);
            }
            // Text inside head or script is dropped. Text inside a link takes the link's focus
            // number, so it is highlighted and selected together with the link.
            if (plain.length() != 0 && inScript == 0 && inHead == 0) {
              newLink = new Message();
              newLink.kind = 1;
              newLink.label = plain;
              if (inLink != 0)
                newLink.index = current.index;
            }
            inTag = 1;
            buffer = new StringBuffer();
          }
          // The '<' is appended to the fresh buffer, so a finished tag reads "<...>" and is
          // trimmed by one character at each end.
          buffer.append(ch);
          if (inTag != 0 && inQuote == 0 && ch == '>') {
            inTag = 0;
            String tag = new String(buffer);
            tag = tag.substring(1, tag.length() - 1);
            tag = ByteUtil.decodeEntities(tag);
            // Tags starting with '!' (comments, doctype) or '?' are ignored.
            if (tag.length() > 0 &&
                tag.charAt(0) != '!' &&
                tag.charAt(0) != '?') {
              // autoClose holds the '/' character code or 0. The style, pre and script tags take
              // effect only when it is 0, so "<b/>" changes nothing.
              int autoClose;
              // self-closing tag (/)
              if ((autoClose = tag.charAt(tag.length() - 1)) == '/')
                tag = tag.substring(0, tag.length() - 1);
              else
                autoClose = 0;
              // tokenEnd marks the end of the first token. A leading '/' stays in the name, so
              // closing tags compare as "/a", "/b" and so on.
              int p = ByteUtil.tokenEnd(tag);
              String name = (tag.substring(0, p)).toLowerCase();
          
              tag = tag.substring(p).trim();
              Hashtable params = new Hashtable();
              // Each remaining token is read as key=value, with matching double or single quotes
              // stripped. Tokens without '=' are not stored, so a flag such as checked counts only
              // when written with a value, for example checked="1".
              while(tag.length() != 0)
              {
                p = ByteUtil.tokenEnd(tag);
                String t = tag.substring(0, p);
                tag = tag.substring(p).trim();
                if ((p = t.indexOf('=')) != -1) {
                  String value = t.substring(p + 1).trim();
                  String key = (t.substring(0, p).trim()).toLowerCase();
                  if (value.length() > 0 && value.charAt(0) == '"' && value.charAt(value.length()-1) == '"')
                    value = value.substring(1, value.length()-1);
                  if (value.length() > 0 && value.charAt(0) == '\'' && value.charAt(value.length()-1) == '\'')
                    value = value.substring(1, value.length()-1);
                  params.put(key, value); // overwrites, but oh, well
                }
              }

              // The href, possibly null, is appended to links and the focus count goes up, so
              // anchor number n maps to links element n-1. Text and images up to </a> carry that
              // number.
              if (name.equals("a")) {
                links.addElement(params.get("href"));
                current.index++;
                inLink = 1;
                colorValue ^= 0xff;
              } else if (name.equals("/a")) {
                inLink = 0;
                colorValue ^= 0xff;
              } else if (name.equals("h6")) {
            	// The class text after its first character is parsed as an index into
            	// AppMain.headingColors. For example class="c2" selects headingColors[2]. A
            	// non-numeric rest throws NumberFormatException.
            	String colorStr = (String)params.get("class");
            	if (colorStr != null && colorStr.length() > 1) {
            		colorStr = colorStr.substring(1);
            		colorValue = AppMain.headingColors[Integer.parseInt(colorStr)];
            	}
              } else if (name.equals("/h6")) {
                colorValue = 0;		
              } else if (name.equals("head")) {
                inHead = 1;
              } else if (name.equals("/head")) {
                inHead = 0;
              } else if (name.equals("img")) {
                // The image Url is resolved against current, and its fetch is requested at once
                // through openPage. paint later turns the fetched byte[] into an Image. Inside a
                // link the image shares the link's focus number.
                String src = (String)params.get("src");
                if (src != null) {
                  Url newPage = new Url(src, current);
                  newPage.label = (String)params.get("alt");
                  if (newPage.label == null) newPage.label = "";
                  newPage.kind = 2;
                  if (inLink != 0)
                    newPage.index = current.index;
                  model.openPage(this, newPage);
                  newLink = newPage;
                }
              } else if (name.equals("pre") && autoClose == 0) {
                preformatted = 1;
              } else if (name.equals("/pre")) {
                preformatted = 0;
              } else if (name.equals("pos")) {
                // The x and y attributes are required, since parseInt of a missing value throws.
                // paint reads flags as the x and state as the y of an absolute position.
                newLink = new Message();
                newLink.kind = 22;
                newLink.flags = Integer.parseInt((String)params.get("x"));
                newLink.state = Integer.parseInt((String)params.get("y"));
			  } else if (name.equals("br") || name.equals("/p")) {
				// A zero-width kind 3 item that ends the line during layout.
				newLink = new Message();
				newLink.kind = 3;
              } else if (name.equals("span")) {
                // A span with a w attribute becomes a kind 21 tab mark. paint moves x to that many
                // average character widths from the left edge.
                String mark = (String)params.get("w");
                if (mark != null) { // is a mark
                	newLink = new Message();
                	newLink.kind = 21;
                	newLink.label = mark;
                }
              } else if (name.equals("script") && autoClose == 0) {
                inScript = 1;
              } else if (name.equals("/script")) {
                inScript = 0;
              } else if (name.equals("form") || name.equals("do")) {
                // Forms are added here rather than at the end of the loop, so they get no font or
                // colour. value holds the name, label the action, and width is 1 for post and 0
                // otherwise. handleKey walks back to this item when a submit button is pressed.
                newLink = new Message();
                newLink.kind = 4;
                newLink.value = (String)params.get("name");
                newLink.label = (String)params.get("action");
                name = (String)params.get("method");
                if (name != null && name.toLowerCase().equals("post"))
                  newLink.width = 1;
                else
                  newLink.width = 0;
                items.addElement(newLink);
				newLink = null;
              } else if (name.equals("/form")) {
				// closing a form adds no item
              } else if (name.equals("input")) {
                // Each input type maps to a kind, and unknown types are handled as text (kind 5).
                String type = (String)params.get("type");
                newLink = new Message();
                if (type == null || type.equals("text")) {
                  newLink.kind = 5;
                } else if (type.equals("phone")) {
                  newLink.kind = 16; 
                } else if (type.equals("password")) {
                  newLink.kind = 6;
                } else if (type.equals("hidden")) {
                  newLink.kind = 7;
                } else if (type.equals("checkbox")) {
                  newLink.kind = 8;
                  // kind++ makes the checked form: 8 becomes 9 and 10 becomes 11. paint and form
                  // submission treat the odd kind as checked.
                  if (params.get("checked") != null) newLink.kind++;
                } else if (type.equals("radio")) {
                  newLink.kind = 10;
                  if (params.get("checked") != null) newLink.kind++;
                } else if (type.equals("submit")) {
                  newLink.kind = 14;
                } else if (type.equals("image")) {
                  String src = (String)params.get("src");
                  String action = (String)params.get("action");
                  // An image input counts only with a src and action="submit". Its focus number
                  // and null links slot are assigned here, so the common numbering below skips
                  // kind 15.
                  if (src == null || action == null || !action.equals("submit")) newLink = null;
                  else {
                    Url button = new Url(src, current);
                    button.kind = 15;
                    button.index = ++current.index;
                    links.addElement(null);
                    model.openPage(this, button);
                    newLink = button;
                  }
                } else {
                  newLink.kind = 5;
                }
                if (newLink != null) {
					// The width attribute goes to flags in pixels, and rows goes to state, which
					// defaults to 1. paint uses them to size and wrap the field.
					if (newLink.kind == 5 || newLink.kind == 6 || newLink.kind == 16) {
						if (params.get("width") != null)
							newLink.flags = Integer.parseInt((String)params.get("width"));
						if (params.get("rows") != null)
							newLink.state = Integer.parseInt((String)params.get("rows"));
						else
							newLink.state = 1;
					}
					// Hidden fields are not focusable and get no number. Every other control
					// reserves a null links slot so its number lines up.
					if (newLink.kind != 7 && newLink.kind != 15) {
		                newLink.index = ++current.index;
		                links.addElement(null);
		            }
	                // value holds the field name and label its text, which is what submission
	                // sends.
	                newLink.value = params.get("name") == null ? "" : (String)params.get("name");
	                newLink.label = (String)params.get("value");
	                if (newLink.label == null) {	// Auto-fill
	                	
	                	// Without a value attribute, the field is filled from user data on
	                	// AppMain.app by name. ByteUtil.splitIndex divides a stored number: names
	                	// ending in 1 or 3 take the part before the split, and names ending in 2
	                	// or 4 the part after. Any other name gets "", so label is never null
	                	// afterwards.
	                	if (newLink.value.equals("phone1") && AppMain.app.userPhone1 != null)
	  	                  newLink.label = AppMain.app.userPhone1;
	  	                else if (newLink.value.equals("phone2") && AppMain.app.userPhone2 != null) {
	  	                	int splitter = ByteUtil.splitIndex(AppMain.app.userPhone2);
	  	                  	newLink.label = AppMain.app.userPhone2.substring(splitter);	
	  	                }
	  	                else if (newLink.value.equals("firstname") && AppMain.app.userFirstName != null)
	  	                  newLink.label = AppMain.app.userFirstName;
	  	                else if (newLink.value.equals("lastname") && AppMain.app.userLastName != null)
	  	                  newLink.label = AppMain.app.userLastName;
	  	                else if (newLink.value.equals("iphone1") && AppMain.app.userIPhone != null) {
	  	                	int splitter = ByteUtil.splitIndex(AppMain.app.userIPhone);
	  	                	newLink.label = AppMain.app.userIPhone.substring(0,splitter);
	  	                }
	  	                else if (newLink.value.equals("iphone2") && AppMain.app.userIPhone != null) {
	  	                	int splitter = ByteUtil.splitIndex(AppMain.app.userIPhone);
	  	                	newLink.label = AppMain.app.userIPhone.substring(splitter);
	  	                }
	  	                else if (newLink.value.equals("myname") && AppMain.app.userName != null) {
	  	                	newLink.label = AppMain.app.userName;
	  	                }
	  	                else if (newLink.value.equals("callphone1") && AppMain.app.userCallPhoneA != null) {
	  	                	int splitter = ByteUtil.splitIndex(AppMain.app.userCallPhoneA);
	  	                	newLink.label = AppMain.app.userCallPhoneA.substring(0,splitter);
	  	                }
	  	                else if (newLink.value.equals("callphone2") && AppMain.app.userCallPhoneA != null) {
	  	                	int splitter = ByteUtil.splitIndex(AppMain.app.userCallPhoneA);
	  	                	newLink.label = AppMain.app.userCallPhoneA.substring(splitter);
	  	                }
	  	                else if (newLink.value.equals("callphone3") && AppMain.app.userCallPhoneB != null) {
	  	                	int splitter = ByteUtil.splitIndex(AppMain.app.userCallPhoneB);
	  	                	newLink.label = AppMain.app.userCallPhoneB.substring(0,splitter);
	  	                }
	  	                else if (newLink.value.equals("callphone4") && AppMain.app.userCallPhoneB != null) {
	  	                	int splitter = ByteUtil.splitIndex(AppMain.app.userCallPhoneB);
	  	                	newLink.label = AppMain.app.userCallPhoneB.substring(splitter);
	  	                }
	  	                else if (newLink.value.equals("sid") && AppMain.app.userSid != null) {
	  	                	newLink.label = AppMain.app.userSid;
	  	                }
	  	                else if (newLink.value.equals("actcode") && AppMain.app.userActCode != null) {
	  	                	newLink.label = AppMain.app.userActCode;
	  	                }
	  	                else 
	  	                	newLink.label = "";
	                }
                }
              } else if (name.equals("textarea")) {
                newLink = new Message();
                // The textarea's text comes from its value attribute. Text between the tags
                // becomes an ordinary text item when the next '<' is reached.
                newLink.kind = 12;
                newLink.index = ++current.index;
                links.addElement(null);
                newLink.value = params.get("name") == null ? "" : (String)params.get("name");
                newLink.label = (String)params.get("value");
                if (newLink.label == null) newLink.label = "";
              } else if (name.equals("em") && autoClose == 0) {
                // These style tags only take effect without a trailing '/'. Their closing tags
                // clear them unconditionally.
                emFlag = 1;
              } else if (name.equals("strong") && autoClose == 0) {
                strongFlag = 1;
              } else if (name.equals("i") && autoClose == 0) {
                italicFlag = 1;
              } else if (name.equals("b") && autoClose == 0) {
                boldFlag = 1;
              } else if (name.equals("u") && autoClose == 0) {
                underlineFlag = 1;
              } else if (name.equals("big") && autoClose == 0) {
                bigFlag = 1;
              } else if (name.equals("small") && autoClose == 0) {
                smallFlag = 1;
              } else if (name.equals("/em")) {
                emFlag = 0;
              } else if (name.equals("/strong")) {
                strongFlag = 0;
              } else if (name.equals("/i")) {
                italicFlag = 0;
              } else if (name.equals("/b")) {
                boldFlag = 0;
              } else if (name.equals("/u")) {
                underlineFlag = 0;
              } else if (name.equals("/big")) {
                bigFlag = 0;
              } else if (name.equals("/small")) {
                smallFlag = 0;
              }
            }
            buffer = new StringBuffer();
          }
          // Every item except a form gets the font style (width), size (height) and colour (x) in
          // force. paint reads them back through Font.getFont.
          if (newLink != null) {
            newLink.width = f;
            newLink.height = h;
            newLink.x = colorValue;
            items.addElement(newLink);
          }
        }
        // Focus was reset to 0, so with at least one focusable item the first one, number 1,
        // starts focused.
        if (focusedLink < current.index)
          focusedLink++;
        // Holds the decoded text, including any "Go back" prefix. paint only checks that it is
        // non-null and not an Image.
        current.data = allInput;
      }

      /**
       * Draws the widget.
       */
      protected final void paint(Graphics g, int w, int h)
      {
    	// Works in two stages. First every item's size goes into order (width) and group (height).
    	// Then items are packed into lines, each as tall as its tallest item, and drawn at
    	// page_end - scrollY, while each item's page y is stored in count. leading adds 3 px to
    	// the height of fields.
    	final int leading = 3;
        int x;
        int page_end;
        int i;
        int line_start;
        int line_end;
        int line_width;
        int line_height;
        int next_wrap = 0;
        // Saved for handleKey, which compares item positions against the visible height.
        viewHeight = h;
        
        g.setFont(Font.getDefaultFont());
        g.setColor(AppMain.backgroundColor);
        g.fillRect(0, 0, w, h);
        g.setColor(0x0);

        // Nothing has been requested yet, so only the background is shown.
        if (current == null && pending == null) return;
        // A fetch is pending or its data has not arrived, so a header bar with "Loading..." is
        // shown instead of content.
        if (current == null || current.data == null) {
          g.setColor(AppMain.headerColor);
          g.fillRect(0, 0, w, 20);
          g.setColor(0x0);
          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          g.drawString("Loading...", 0, 0, Graphics.LEFT|Graphics.TOP);
          g.setFont(Font.getDefaultFont());
          return;
        }
        if (current.data instanceof Image) {
          g.drawImage((Image)current.data, 0, 0, Graphics.LEFT|Graphics.TOP);
          return;
        }
        // Measuring pass. Text is as wide as its string, a break only adds height, and unknown
        // kinds such as form and hidden take no space.
        for (int index = 0; index < items.size(); index++) {
          Message message = (Message)items.elementAt(index);
          Font f = Font.getFont(Font.FACE_SYSTEM, message.width, message.height);
          if (message.kind == 1) {
            message.order = f.stringWidth(message.label);
            message.group = f.getHeight();
          }
          else if (message.kind == 3) {
            message.order = 0;
            message.group = f.getHeight();
          }
          else if (message.kind == 2 || message.kind == 15) {
            Url link = (Url)message;
            // A fetched image arrives as byte[] and is decoded here once. If decoding fails, data
            // becomes null and the image is drawn as a crossed 10x10 box.
            if (link.data != null && link.data instanceof byte[]) {
              try {
                link.data = Image.createImage((byte[])link.data, 0, ((byte[])link.data).length);
              } catch (Exception e) {
                link.data = null;
              }
            }
            if (link.data != null) {
              Image image = (Image)link.data;
              message.order = image.getWidth();
              message.group = image.getHeight();
            } else {
              message.order = 10;
              message.group = 10;
            }
          }
          else if (message.kind == 5 || message.kind == 6 || message.kind == 12 || message.kind == 16 || message.kind == 13 || message.kind == 14) {
        	// A password is measured as asterisks, one per label character (at least one), plus 6
        	// px of padding. For example "abc" is measured as "***".
        	if (message.kind == 6) {
        		StringBuffer str = new StringBuffer("*");
        		for (int j = 1; j < message.label.length(); j++)
        			str.append('*');

        		message.order = f.stringWidth(new String(str)) + 6;	
        	} else	
        		message.order = f.stringWidth(message.label) + 6;
            // Fields holding a second number part are at least 70 px wide, kind 13 gets 15 px
            // extra, and any field is at least 30 px and at most w. For example a 12 px font with
            // rows=3 gives a height of (12+3)*3=45.
            if ((message.value.equals("phone2") || message.value.equals("oldphone2") || message.value.equals("iphone2") || message.value.equals("callphone2") || message.value.equals("callphone4")) && message.order < 70)
            	message.order = 70;
            if (message.kind == 13) {
                message.order = message.order+15;
            }
            if (message.order < 30)
                message.order = 30;
            if (message.order > w) message.order = w;
            message.group = f.getHeight() + leading;
            // An explicit width replaces the measured one, capped at w - 2.
            if ((message.kind == 5 || message.kind == 6 || message.kind == 16) && (message.flags > 0 || message.state > 0)) {	
            	if (message.flags > 0) message.order = message.flags > w - 2 ? w - 2 : message.flags;
            	if (message.state > 0) message.group = message.group > (f.getHeight() + leading) * message.state ? message.group : (f.getHeight() + leading) * message.state;
			}
          }
          else if (message.kind == 8 || message.kind == 9 || message.kind == 10 || message.kind == 11) {
            message.order = 10;
            message.group = 10;
          }
          else {
            message.order = 0;
            message.group = 0;
          }
        }

        page_end = 0;
        x = 0;
        i = 0;
        
        // Leaves room for the 20 px status bar drawn at the end.
        if (loadMode > 0) page_end += 20;
        
        Message message = null;
        line_end = 0;
        while(line_end < items.size())
        {
          // A pos item with a non-zero x switches the line to absolute placement. Breaks then no
          // longer end the line, and every item on it is drawn whether visible or not.
          boolean flushLine = false;
          line_start = line_end;
          line_width = 0;
          // first pass: find how many items fit on this line
          while(line_width < w && line_end < items.size())
          {
            message = (Message)items.elementAt(line_end++);
            // A pos item with non-zero x restarts width counting. A pos item with x 0 is passed
            // over, unless absolute placement is already active, in which case it ends the line.
            if (message.kind == 22) { 
				if (message.flags != 0) {
					flushLine = true;
					line_width = 0;
					continue;
				}
				if (flushLine == false)
					continue;
				break;
			}
            Font f = Font.getFont(Font.FACE_SYSTEM, message.width, message.height);
            if (message.order != 0 && line_width != 0)
              line_width += 5;
            if (message.kind == 1) {
              String text = message.label;
              // The first text item of a line may be the rest of a run split on the line before.
              // next_wrap holds how many characters were already drawn.
              if (line_start+1 == line_end && next_wrap != 0) {
                text = text.substring(next_wrap);
                line_width += f.stringWidth(text);
              } else {
                line_width += message.order;
              }
              // Text holding a CR or LF ends the line here. The drawing pass then cuts the text at
              // the newline.
              if (text.indexOf('\r') != -1 || text.indexOf('\n') != -1) break; // forced break
            } else {
              line_width += message.order;
            }
            if (message.kind == 3 && flushLine == false)
              break;
          }
          // A non-text item that pushed the line past w moves to the next line, unless it alone
          // fills the line or is a break. Text is split while drawing instead. For example with
          // w=100, 80 px of text and then a 30 px field give 115, so the field starts the next
          // line.
          if (message.kind != 1 && message.order != line_width && !(message.kind == 3))
            line_end--;
          // The line height is the tallest item's group.
          line_height = 0;
          for (int i2 = line_start; i2 < line_end; i2++) {
		    message = (Message)items.elementAt(i2);
            if (message.group > line_height)
              line_height = message.group;
          }
          // second pass: position and draw the items
          for(; line_start < line_end; line_start++)
          {
            message = (Message)items.elementAt(line_start);
            Font f = Font.getFont(Font.FACE_SYSTEM, message.width, message.height);
            // count is set only where a text run starts, so a run split over lines keeps the y of
            // its first line. handleKey uses this y.
            if (message.kind != 1 || next_wrap == 0)
              message.count = page_end;
            if (message.order != 0 && x != 0)
              x += 5;
            if (message.kind == 1) {
              String text = message.label;
              if (next_wrap != 0)
                text = text.substring(next_wrap);
              // Average glyph width from the 8 characters of "NameRank", minus 1 so the first
              // guess rather exceeds than falls short, with a minimum of 2. For example a width of
              // 48 gives 5.
              int char_width = (f.stringWidth("NameRank") / 8) - 1;
		      if (char_width < 2) char_width = 2;
              // Only the last item on a line is split. Its amount shrinks until it fits, then
              // backs up to the start of a letter or digit run so words and numbers are not cut.
              // If the run fills the whole line (newAmount 0) the cut stays where it is. For
              // example "hello world" cut at 8 becomes 6, and "world" follows with next_wrap 6.
              if (line_start == line_end-1 && x + f.stringWidth(text) > w) { // last word does not fit
                  int spos = next_wrap;
                  int amount = text.length();
                  if ((w-x) / char_width < amount)
                     amount = (w-x) / char_width;
                  while(f.substringWidth(text, 0, amount) + x > w && amount > 1)
                    amount--;
                  if (amount < text.length() && amount > 0 && (text.charAt(amount) >= 'a' && text.charAt(amount) <= 'z' || text.charAt(amount) >= 'A' && text.charAt(amount) <= 'Z')) {
					  int newAmount = amount;
					  while (newAmount > 0 && (text.charAt(newAmount - 1) >= 'a' && text.charAt(newAmount - 1) <= 'z' || text.charAt(newAmount - 1) >= 'A' && text.charAt(newAmount - 1) <= 'Z'))
					  	newAmount--;
					  if (newAmount > 0)
					  	amount = newAmount;
					}
				  if (amount < text.length() && amount > 0 && text.charAt(amount) >= '0' && text.charAt(amount) <= '9') {
					  int newAmount = amount;
					  while (newAmount > 0 && text.charAt(newAmount - 1) >= '0' && text.charAt(newAmount - 1) <= '9')
					  	newAmount--;
					  if (newAmount > 0)
					  	amount = newAmount;
					}
                  text = text.substring(0, amount);
                  next_wrap = spos + amount;
                  // A newline inside the fitted piece cuts it there, and next_wrap skips past the
                  // newline character.
                  int newlineDex = text.indexOf('\r');
                  if (newlineDex != -1) {
                    text = text.substring(0, newlineDex);
                    next_wrap = spos + newlineDex + 1;
                  }
                  newlineDex = text.indexOf('\n');
                  if (newlineDex != -1) {
                    text = text.substring(0, newlineDex);
                    next_wrap = spos + newlineDex + 1;
                  }
                  // Stepping both indexes back makes this loop end and the next line start with
                  // the same item, from next_wrap.
                  line_end--;
			      line_start--;
              } else {
                  next_wrap = 0;
              }
              boolean drawThis = true;
              // Text whose line lies entirely above or below the view is skipped, except under
              // absolute placement. x still advances, so later items keep their places.
              if ((page_end - scrollY + line_height >= 0) && (page_end - scrollY + line_height) - message.group < viewHeight);
              else {
              	if (flushLine == false)
              		drawThis = false;
              }
              if (drawThis) {
                g.setFont(f);
                // A focused item gets a dark blue box behind it and its colour XORed with 0xffff77
                // for contrast. For example plain black 0 turns into 0xffff77, and link blue 0xff
                // into 0xffff88.
                if (focusedLink == message.index) {
	                g.setColor(0x88);
    	            g.fillRect(x, page_end - scrollY+line_height-message.group, f.stringWidth(text), f.getHeight());
            	    g.setColor(0xffff77^message.x);
                } else {
                  g.setColor(message.x);
                }

                g.drawString(text, x, (page_end-scrollY+line_height-message.group), Graphics.LEFT|Graphics.TOP);
              }
              x += f.stringWidth(text);
            } else {
              // Non-text items are drawn when their line overlaps the view or placement is
              // absolute. Pos items always run here because they move x and page_end.
              if (page_end - scrollY + line_height >= 0 && page_end - scrollY < viewHeight || (flushLine) || message.kind == 22) {
                 if (message.kind == 2 || message.kind == 15) {
                  Url image = (Url)message;
                  if (image.data != null) {
                    g.drawImage((Image)image.data, x, page_end - scrollY+line_height-message.group, Graphics.LEFT|Graphics.TOP);
                    if (focusedLink == message.index) {
                      g.setColor(0x88);
                      g.drawRect(x, page_end - scrollY+line_height-message.group, image.order, image.group);
                    }
                  } else {
                    if (focusedLink == message.index) {
                      g.setColor(0xffff77^message.x);
                    } else {
                      g.setColor(message.x);
                    }
                    // An image with no data is shown as an 8x8 box crossed from corner to corner.
                    g.drawRect(x, page_end - scrollY+line_height-message.group, 8, 8);
                    g.drawLine(x, page_end - scrollY+line_height-message.group, x + 8, page_end - scrollY+line_height-message.group + 8);
                    g.drawLine(x+8, page_end - scrollY+line_height-message.group, x, page_end - scrollY+line_height-message.group + 8);
                  }
                  x += image.order;
                } else if (message.kind == 5 || message.kind == 6 || message.kind == 12 || message.kind == 16) {
                  g.setFont(f);
                  
                  if (focusedLink == message.index) {
                    g.setColor(0x88);
                    g.fillRect(x, page_end - scrollY+line_height-message.group, message.order, message.group-2);
                    
                    g.setColor(0xffff77^message.x);
                  } else {
                    g.setColor(message.x);
                  }
                  
                  // The password's asterisks are wrapped character by character when wider than
                  // the field. If they need more lines than rows, the field and this line grow to
                  // fit, and the focus box is redrawn at the new height.
                  if (message.kind == 6) {    
                  	  if (message.label != null && message.label.length() > 0) {
                      	  StringBuffer str = new StringBuffer("*");
                      	  for (int j = 1; j < message.label.length(); j++)
                      		  str.append('*');

	                      int char_width = (f.stringWidth("NameRank") / 8) - 1;
	                      
                      	  if (f.stringWidth(str.toString()) > message.order) { // Split by char
                      	  	  Vector lines = new Vector();
                      	  	  
	                      	  String subString = str.toString();
	                      	  while (subString.length() > 0) {
		                      	  int toDraw = Math.min(subString.length(), message.order / char_width);
		                          while(toDraw > 1 && (f.substringWidth(subString, 0, toDraw)) > message.order)
		                        	toDraw--;
		                           
		                          lines.addElement(subString.substring(0, toDraw));
		                          subString = subString.substring(toDraw);  
	                      	  }
	                      	  
	                      	  if (lines.size() > message.state) {
	                      		line_height = message.group = (f.getHeight() + leading) * lines.size();
	                      		if (focusedLink == message.index) {
	                      			g.setColor(0x88);
	                      			g.fillRect(x, page_end - scrollY+line_height-message.group, message.order, message.group-2);
                    
	                      			g.setColor(0xffff77^message.x);
	                      		}	 
	                      	  }
	                      	  
                      	  	  for (int i2 = 0; i2 < lines.size(); i2++)
                      	  		  g.drawString((String)lines.elementAt(i2), x+1, (page_end - scrollY+line_height-message.group+2)+(f.getHeight() + leading)*i2, Graphics.LEFT|Graphics.TOP);
                      	  } else {        
                      	  	  	g.drawString(new String(str), x+1, (page_end - scrollY+line_height-message.group)+2, Graphics.LEFT|Graphics.TOP);
                      	  }
                      	}
                  } else if ((message.kind == 5 || message.kind == 16) && message.state > 0) {
                  	  // Text and phone fields wider than their width are cut into lines from the
                  	  // front of the remaining text until none is left. If there are more lines
                  	  // than rows, the field grows as for passwords.
                  	  if (f.stringWidth(message.label) > message.order) { // Split by word / number / char
                  	  	  Vector lines = new Vector();
                  	  	  
                  	  	  String subString = new String(message.label);
                  	  	  int char_width = (f.stringWidth("NameRank") / 8) - 1;
	                      if (char_width < 2) char_width = 2;
	                      
                  	  	  while (subString.length() > 0) {
	                      	  int toDraw = Math.min(subString.length(), message.order / char_width);
	                          while(toDraw > 1 && f.substringWidth(subString, 0, toDraw) > message.order)
	                        	toDraw--;
	                           
	                          int space = ByteUtil.wrapIndex(subString, toDraw); // Wrap, not mid-word
	                          lines.addElement(subString.substring(0, space));
	                          subString = subString.substring(space);  
                      	  }
                      	  
                      	  if (lines.size() > message.state) {
                      		line_height = message.group = (f.getHeight() + leading) * lines.size();
                      		if (focusedLink == message.index) {
                      			g.setColor(0x88);
                      			g.fillRect(x, page_end - scrollY+line_height-message.group, message.order, message.group-2);
                    
                      			g.setColor(0xffff77^message.x);
                      		}	 
                      	  }
                      	  
                      	  for (int i2 = 0; i2 < lines.size(); i2++)
                  	  		  g.drawString((String)lines.elementAt(i2), x+1, (page_end - scrollY+line_height-message.group+2)+(f.getHeight() + leading)*i2, Graphics.LEFT|Graphics.TOP);
                      } else {
                    	  g.drawString(message.label, x+1, (page_end - scrollY+line_height-message.group)+2, Graphics.LEFT|Graphics.TOP);
                      }
                  } else {
                    g.drawString(message.label, x+1, (page_end - scrollY+line_height-message.group)+2, Graphics.LEFT|Graphics.TOP);
                  }
                  // The frame is drawn after the text at group - 2 height, so fields on one line
                  // stay 2 px apart vertically.
                  g.drawRect(x, page_end - scrollY+line_height-message.group, message.order, message.group-2);
                  x += message.order;
                } else if (message.kind == 14) {
                  g.setFont(f);
                  
                  if (focusedLink == message.index) {
                    g.setColor(0x88);
                    
                    g.fillRect(x, page_end - scrollY+line_height-message.group, message.order, message.group-2);
                    g.setColor(0xffff77^message.x);
                  } else {
                    g.setColor(message.x);
                  }
                  // The button label sits 3 px in, framed by a dark red outer border and a light
                  // orange inner one. The border colours do not follow the item's colour.
                  g.drawString(message.label, x+3, (page_end - scrollY+line_height-message.group)+2, Graphics.LEFT|Graphics.TOP);
                  g.setColor(0x850000);
                  g.drawRect(x, page_end - scrollY+line_height-message.group, message.order, message.group-2);
                  g.setColor(0xffc171);
                  g.drawRect(x+1, (page_end - scrollY+line_height-message.group) + 1, message.order-2, message.group-4);
                  x += message.order;
                } else if (message.kind == 8 || message.kind == 9)  {
                  if (focusedLink == message.index) {
                    g.setColor(0x88);
                    g.fillRect(x-1, page_end - scrollY + line_height - message.group-1, message.order+1, message.group+1);
                    g.setColor(0xffff77^message.x);
                  } else {
                    g.setColor(message.x);
                  }
                  g.drawRect(x, page_end - scrollY+line_height-message.group, message.order-2, message.group-2);
                  // An odd kind means checked, shown as an X across the box. The radio branch
                  // below draws the same X inside the circle.
                  if ((message.kind & 1) == 1) {
                    g.drawLine(x, page_end - scrollY+line_height-message.group, x+message.order-2, page_end - scrollY+line_height-2);
                    g.drawLine(x+message.order-2, page_end - scrollY+line_height-message.group, x, page_end - scrollY+line_height-2);
                  }
                  x += message.order;
                } else if (message.kind == 10 || message.kind == 11)  {
                  if (focusedLink == message.index) {
                    g.setColor(0x88);
                    g.fillArc(x-1, page_end - scrollY+line_height-message.group-1, message.order+1, message.group+1, 0, 360);
                    
                    g.setColor(0xffff77^message.x);
                  } else {
                    g.setColor(message.x);
                  }
                  g.drawArc(x, page_end - scrollY+line_height-message.group, message.order-2, message.group-2, 0, 360);
                  if ((message.kind & 1) == 1) {
                    g.drawLine(x+1, (page_end - scrollY+line_height-message.group)+1, x+message.order-2-1, (page_end - scrollY+line_height-2)-1);
                    g.drawLine(x+message.order-2-1, (page_end - scrollY+line_height-message.group)+1, x+1, (page_end - scrollY+line_height-2)-1);
                  }
                  x += message.order;
				} else if (message.kind == 21) {
					// A tab sets x from the left edge, not relative to it. For example label "4"
					// with a "NameRank" width of 48 gives 4*48/8 = 24.
					x = Integer.parseInt(message.label)*f.stringWidth("NameRank") / 8;
				} else if (message.kind == 22) {
					// A pos item sets the absolute x and page y. i keeps the x so the following
					// lines restart at that column. Under absolute placement this line adds no
					// height of its own.
					i = x = message.flags;
					page_end = message.state;
					if (flushLine)
						line_height = 0;
				}
              } else {
                // Items outside the view still advance x so that visible items later on the line
                // keep their positions.
                x += message.order;
              }
            }
          }
          // Each new line starts at column i, which is 0 unless a pos item set it.
          x = i;
          page_end += line_height;
        }
        
        // The status bar is drawn last so it covers the top 20 px of content.
        if (loadMode > 0) {
        	g.setColor(AppMain.headerColor);
        	g.fillRect(0, 0, w, 20);
			g.setColor(0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			if (loadMode == 2)
        		g.drawString("Deleting...", 0, 0, Graphics.LEFT|Graphics.TOP);
        	else
        		g.drawString("Loading...", 0, 0, Graphics.LEFT|Graphics.TOP);
			g.setFont(Font.getDefaultFont());
        }
        
        // handleKey uses this to clamp scrolling.
        contentHeight = page_end;
      }

      /**
       * On keypress for widget.
       */
      protected final void handleKey(int code)
      {
    	 // Key codes: 1 up, 2 down, 3 select, 4 backspace, 10-19 the digit keys 0-9, 20 page down,
    	 // 21 top, 22 page up, 23 bottom. focusPos first holds a y position, and in select it is
    	 // reused as a TextField constraint and then as an action code.
    	 int focusPos = -1;

        if (current == null)
          return;
        if (code == 1) { // up
          // Up moves focus only if the previous item's top (its count from the last paint) is not
          // above the view. With scrollY 40 and count 30, the view scrolls to 20 first, and the
          // next press moves focus.
          if (focusedLink > 1) {
        	for (int i2 = 0; i2 < items.size(); i2++) {
        	  Message message = (Message)items.elementAt(i2);
        	  if (message.index == focusedLink-1) {
        		focusPos = message.count;
        		break;
        	  }
        	}
          }
        	  
          if (focusedLink > 1 && focusPos - scrollY >= 0) {
            focusedLink--;
            return;
          } else {
            // Scrolls back 20 px at a time, stopping at 0.
            if (scrollY > 20) {
              scrollY -= 20;
              return;
            } else {
              scrollY = 0;
              return;
            }
          }
        } else if (code == 2) { // down
          // Down checks the bottom of the next item (count + group) against the view height.
          if (focusedLink < current.index) {
            for (int i2 = 0; i2 < items.size(); i2++) {
              Message message = (Message)items.elementAt(i2);
              if (message.index == focusedLink+1) {
                focusPos = message.count + message.group;
                break;
              }
            }
          }
          
          if (focusedLink < current.index && focusPos - scrollY <= viewHeight) {
            focusedLink++;
            return;
          } else {
            // Scrolls 20 px at a time, and the last step lands exactly on contentHeight -
            // viewHeight. When the content fits the view, nothing happens.
            if (contentHeight > viewHeight) {
              if (scrollY < contentHeight-viewHeight-20) {
                scrollY += 20;
                return;
              } else {
                scrollY = contentHeight-viewHeight;
                return;
              }
            }
          }
        } else if (code == 3) { // select
          if (focusedLink > 0 && focusedLink <= current.index) {
            // A null href marks a form control, which is found by searching items for the first
            // entry with this focus number.
            model.lastPageHash = current.hashCode();
            String href = (String)links.elementAt(focusedLink-1);
            if (href == null) {
              Message row = null;
              int k;
              for (k = 0; k < items.size(); k++) {
                Message message = (Message)items.elementAt(k);
                if (message.index == focusedLink) {
                  row = message;
                  break;
                }
              }
              if (row == null) return;
              // A checkbox toggles between 8 and 9. A radio (10) clears every checked radio with
              // the same name and becomes 11. Selecting an already checked radio (11) matches no
              // branch and changes nothing.
              if (row.kind != 8 && row.kind != 9) {
                if (row.kind != 10) {
                  if (row.kind == 5 || row.kind == 6 || row.kind == 12 || row.kind == 16) {
					// Digits only for the first-part number fields and actcode, phone input for
					// kind 16, and anything otherwise, with the password flag added for kind 6.
					// The input screen returns the entry, and an empty entry leaves the label
					// unchanged.
					if (row.value.equals("phone1") || row.value.equals("iphone1") || row.value.equals("oldphone1") || row.value.equals("callphone1") || row.value.equals("callphone3")) focusPos = TextField.NUMERIC;
					else if (row.kind == 16) focusPos = TextField.PHONENUMBER;
					else if (row.value.equals("actcode")) focusPos = TextField.NUMERIC;
					
					else focusPos = TextField.ANY;

					if (row.kind == 6) focusPos |= TextField.PASSWORD;

                    Papaya.midlet.showInput("Input " + row.value, row.label, 512, focusPos);

                    String sInput = Papaya.midlet.getInput(true);
                    if (sInput.length() != 0) {
                      row.label = sInput;
                      // Phone entries keep only digits. For example "+1 (23)4" becomes "1234".
                      if (row.kind == 16) { // Remove Alpha
	                      int index = 0;
	                      while (index < row.label.length()) {
	                      	if (!(row.label.charAt(index) >= '0' && row.label.charAt(index) <= '9'))
	                      		row.label = row.label.substring(0, index) + ((index+1 < row.label.length()) ? row.label.substring(index+1) : "");
	                      	else
	                      		index++;
	                      }
	                  }
                    }
                  } else if (row.kind == 14 || row.kind == 15) {
                    focusPos = -1;

                    // The buttons listed here map their name to an action code for
                    // AppMain.app.submitForm instead of an HTTP request. sendact uses 1 on the
                    // host "local" and 10 elsewhere. "back" goes back a page. callvoip turns the
                    // button into the text "continue" and goes on to the ordinary form submit,
                    // where it is no longer sent because its kind is now 1.
                    if (row.value.equals("signin")) focusPos = 0; // send
                    else if (row.value.equals("sendactrst")) focusPos = 12;
                    else if (row.value.equals("sendact")) {
                    	if (current.host.equals("local"))
                    		focusPos = 1;
						else
							focusPos = 10;
					}
                    else if (row.value.equals("sendact2")) focusPos = 5;
                    else if (row.value.equals("register")) focusPos = 2;
                    else if (row.value.equals("reset")) focusPos = 3;
                    else if (row.value.equals("change")) focusPos = 4;
					else if (row.value.equals("invite")) focusPos = 6;
					else if (row.value.equals("phonebook")) focusPos = 7;
					else if (row.value.equals("call")) focusPos = 8;
					else if (row.value.equals("invitehelp")) focusPos = 9;
					else if (row.value.equals("country")) focusPos = 11;
					else if (row.value.equals("back")) {
						goBack();
						return;
					} else if (row.value.equals("callvoip")) {
						row.kind = 1;
						row.label = "continue";
					}

					if (focusPos != -1) {
						// Collects, in page order, the labels of every value-bearing item on the
						// page, not just this form: text, password, hidden, textarea, checked
						// boxes and radios, and phone. submitForm may change the Vector, and the
						// values are written back in the same order. Unchecked boxes are left out
						// of both passes, so the positions line up.
						Vector myInputs = new Vector();
	                    for (int i1 = 0; i1 < items.size(); i1++) {
	                      Message message = (Message)items.elementAt(i1);
	                      if (message.kind == 5 || message.kind == 6 || message.kind == 7 || message.kind == 12 || message.kind == 9 || message.kind == 11 || message.kind == 16) myInputs.addElement(message.label);
	                    }
	                    AppMain.app.submitForm(focusPos, myInputs);
	                    
	                    int j = 0;
	                    for (int i1 = 0; i1 < items.size(); i1++) {
	                      Message message = (Message)items.elementAt(i1);
	                      if ((message.kind == 5 || message.kind == 6 || message.kind == 7 || message.kind == 12 || message.kind == 9 || message.kind == 11 || message.kind == 16) && j < myInputs.size()) 
	                    	  message.label = (String)myInputs.elementAt(j++);
	                    }
	                    
	                    return;
	                }
                    // The pressed button is kept, and k still points at it from the search.
                    // Walking back finds the nearest form. Without one, nothing is sent.
                    Message form = row;
                    // walk back to the enclosing form
                    while (k > 0 && row.kind != 4) {
                      row = (Message)items.elementAt(--k);
                    }
                    if (row.kind == 4) {
                      // The action is resolved against current and the method is taken from the
                      // form. Fields up to the next form are added as parameters: text, hidden,
                      // checked boxes and radios, and, among the buttons, only the one pressed.
                      pending = new Url(row.label, current);
                      pending.isPost = row.width == 1;
                      while (k < items.size()-1) {
                        row = (Message)items.elementAt(++k);
                        if (!(row.kind == 4)) {
                          if (row.kind == 5 || row.kind == 6 || row.kind == 7 || row.kind == 12 || row.kind == 16 || ((row.kind == 14 || row.kind == 15) && row == form) || row.kind == 9 || row.kind == 11) {
                          	pending.addParam(row.value, row.label);
                          }
                        } else {
                        break;
                        }
                      }
                      // parseHtml runs when the response arrives.
                      model.openPage(this, pending);
                    }
                  }
                } else {
                  for (int i1 = 0; i1 < items.size(); i1++) {
                    Message message = (Message)items.elementAt(i1);
                    if (message != null && message.value != null && message.value.equals(row.value) && message.kind == 11) {
                      message.kind = 10;
                    }
                  }
                  row.kind = 11;
                }
              } else {
                row.kind ^= 1;
              }
              return;
            } else if (href.equals("#")) {
              goBack();
              return;
            } else {
              loadUrl(href);
              return;
            }
          }
        } else if (code >= 10 && code <= 19 &&   // multi-tap text entry
        	(focusedLink > 0 && focusedLink <= current.index)) {
          // Only form controls, whose links slot is null, take typed keys. Anchors ignore them.
          if (links.elementAt(focusedLink-1) == null) {
            Message row = null;
            for (int k = 0; k < items.size(); k++) {
              Message message = (Message)items.elementAt(k);
              if (message.index == focusedLink) {
                row = message;
                break;
              }
            }
            if (row != null &&
                (row.kind == 5 ||
                 row.kind == 6 ||
                 row.kind == 12 ||
                 row.kind == 16)) {
                
              if (row.kind != 6 && row.kind != 16 && !row.value.equals("actcode")) {
				// Multi-tap entry. Code 10 is key 0. The same key within 1000 ms replaces the last
				// character with the next one on that key, and otherwise the key's first character
				// is appended. For example pressing 2 three times quickly gives "a", "b", "c", and
				// a fourth press gives "2".
				String keys[] = {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                char prevChar = 0;
                int prevKey = -1;
                int k;

                if (row.label.length() > 0) {
                  prevChar = row.label.charAt(row.label.length()-1);
                  for (k = 0; k < keys.length; k++) {
                    if (keys[k].indexOf(prevChar) != -1) {
                      prevKey = k;
                      break;
                    }
                  }
                }
                if (code - 10 == prevKey && System.currentTimeMillis() - lastKeyTime < 1000) {
                  row.label = row.label.substring(0, row.label.length()-1) + keys[prevKey].charAt((keys[prevKey].indexOf(prevChar) + 1)%keys[prevKey].length());
                }
                else
                {
                  row.label = row.label + keys[code-10].charAt(0);
                }
                lastKeyTime = System.currentTimeMillis();
                return;
              }	else {
				// Password, phone and actcode fields take the key's digit directly: code + 38 maps
				// 10 to '0' and 13 to '3'.
				row.label = row.label + ((char)(code + 38)); // the key's digit
				return;
			  }
            }
          }
        } else if (code == 20) { // page down
          if (contentHeight > viewHeight) {
            // Moves down a whole view if another full view remains below, and otherwise to the
            // bottom.
            if (scrollY + viewHeight < contentHeight && scrollY+2*viewHeight < contentHeight)
              scrollY += viewHeight;
            else if (scrollY + viewHeight < contentHeight && scrollY+2*viewHeight > contentHeight)
              scrollY = contentHeight-viewHeight;
          }
          // Focus moves past items now entirely above the view. Going through the items in order
          // can move it several times, because each step can match a later item with the next
          // number.
          for (int i2 = 0; i2 < items.size(); i2++) { // move focus past items scrolled out of view
            Message message = (Message)items.elementAt(i2);
            if (message.count + message.group <= scrollY &&
                focusedLink < current.index && (message.index == focusedLink)) {
              focusedLink++;
            }
          }
        } else if (code == 21) { // jump to top
          scrollY = 0;
          focusedLink = 1;
          return;
        } else if (code == 22) { // page up
          // Steps up one view, clamped at 0. Focus then restarts at 1 and moves on once for each
          // numbered item whose top is at or above the new scrollY.
          if (scrollY > viewHeight) scrollY -= viewHeight;
          else scrollY = 0;
          focusedLink = 1;
          if (scrollY > 0) {
	      	for (int i2 = 0; i2 < items.size(); i2++) {
	          Message cur = (Message)items.elementAt(i2);
	          if (cur.count <= scrollY &&
	                focusedLink <= current.index && cur.index > 0) {
	              focusedLink++;
	          }
	        }
          }
        } else if (code == 23) { // jump to bottom
          // Scrolls to the bottom when the content is taller than the view, then moves focus off
          // items above it as page down does.
          if (contentHeight > viewHeight)
            scrollY = contentHeight-viewHeight;
          for (int i2 = 0; i2 < items.size(); i2++) { // move focus past items scrolled out of view
            Message message = (Message)items.elementAt(i2);
            if (message.count + message.group <= scrollY &&
                focusedLink < current.index && (message.index == focusedLink)) {
              focusedLink++;
            }
          }
        } else if (code == 4) { // backspace
          // Removes the last character of the focused text, password, textarea or phone field, and
          // does nothing on an empty label.
          if (focusedLink > 0 && focusedLink <= current.index && links.elementAt(focusedLink-1) == null) {
            Message row = null;
            for (int k = 0; k < items.size(); k++) {
              Message message = (Message)items.elementAt(k);
              if (message.index == focusedLink) {
                row = message;
                break;
              }
            }
            if (row != null &&
                (row.kind == 5 ||
                 row.kind == 6 ||
                 row.kind == 12 ||
                 row.kind == 16)) {
              if (row.label.length() > 0) {
                row.label = row.label.substring(0, row.label.length()-1);
              }
            }
            return;
          }
        }
      }

      /**
       * Alphabet keypress for widget.
       */
      protected final void typeChar(char ch)
      {
        if (current == null)
          return;
        // Appends a typed character to the focused text, password or textarea field. Phone fields
        // and the actcode field ignore it and take digits only through handleKey. Anchors, whose
        // links slot is not null, ignore typing.
        if (focusedLink > 0 && focusedLink <= current.index) {
          if (links.elementAt(focusedLink-1) == null) {
            Message row = null;
            for (int k = 0; k < items.size(); k++) {
              Message message = (Message)items.elementAt(k);
              if (message.index == focusedLink) {
                row = message;
                break;
              }
            }
            if (row != null &&
                (row.kind == 5 ||
                 row.kind == 6 ||
                 row.kind == 12 ||
                 row.kind == 16)) {
            	if (row.kind != 16 && !row.value.equals("actcode"))
                row.label = row.label + ch;
            }
            return;
          } else {
            return;
          }
        }
      }
    }
