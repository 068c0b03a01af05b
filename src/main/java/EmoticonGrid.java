/*
 * Full-screen picker that lays out 20-pixel cells holding either emoticon images or colour
 * swatches, and moves a green highlight with the arrow keys. FIRE or the OK command either inserts
 * the selected label into the chat input when no owner is set, or gives the owning ListItem the
 * chosen colour and sends 60, the item's index and the colour over the connection. Both paths then
 * show Papaya.returnScreen. columns is only set during paint, so navigation uses the layout of the
 * last painting.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class EmoticonGrid
  extends Canvas
  implements CommandListener {
  private static final Command okCommand;
  private static final Command backCommand;
  private int width;
  private int height;
  private int columns;
  /**
   * Highlighted cell, kept between 0 and count - 1 by keyPressed.
   */
  private int selected = 0;
  private int count;
  private int[] colors;
  private String[] labels;
  public static Image[] images;
  /**
   * 0 draws images, 1 draws swatches from colors.
   */
  private int mode = 0;
  public static String[] emoticons;
  private Widget owner = null;
  
  static  { 
	  okCommand = new Command("OK", Command.OK, 0);
	  backCommand = new Command("Back", Command.CANCEL, 1);
	  emoticons = new String[] { ":)", ":D", ":p", ":(", ":'(", "|-)", ":@", ":s", ":o", ":$", "(y)", "(n)", "(h)", "8o|", "(l)" };
  }
  
  public EmoticonGrid()  {
    // At most 15 cells, one per entry of emoticons, so label lookups stay in range; images must be
    // set before this constructor runs.
    this.count = (images.length < 15 ? images.length : 15);
    this.labels = emoticons;
    
    super.addCommand(okCommand);
    super.addCommand(backCommand);
    super.setCommandListener(this);
  }
  
  public EmoticonGrid(int count, int columns, String[] labels)
  {
    this.count = count;
    this.mode = 0;
    this.labels = labels;
    
    super.addCommand(okCommand);
    super.addCommand(backCommand);
    super.setCommandListener(this);
  }
  
  public EmoticonGrid(int count, int columns, int[] colors, String[] labels, Widget owner)
  {
    this.count = count;
    this.mode = 1;
    this.labels = labels;
    this.colors = colors;
    
    super.addCommand(okCommand);
    super.addCommand(backCommand);
    super.setCommandListener(this);
    this.owner = owner;
  }
  
  public final void keyPressed(int key)
  {
    int action;
    if ((action = getGameAction(key)) == RIGHT)
    {
      if (this.selected < this.count - 1) {
        this.selected += 1;
      }
      repaint();
    }
    else
    {
      if (action == LEFT)
      {
        if (this.selected > 0) {
          this.selected -= 1;
        }
        repaint();
        return;
      }
      if (action == UP)
      {
        // UP and DOWN move a whole row only when the target cell exists: with 8 columns and 15
        // cells, DOWN from 9 would reach 17 and is ignored.
        if (this.selected >= this.columns) {
          this.selected -= this.columns;
        }
        repaint();
        return;
      }
      if (action == DOWN)
      {
        if (this.selected + this.columns < this.count) {
          this.selected += this.columns;
        }
        repaint();
        return;
      }
      if (action == FIRE)
      {
        Vector message;
        ListItem item;
        if (this.owner == null) {
          Papaya.chatInput.insertText(this.labels[this.selected]);
        } else {
          (item = (ListItem)this.owner).color = this.colors[this.selected];
          message = new Vector();
          message.addElement(new Integer(60));
          message.addElement(new Integer(item.index));
          message.addElement(new Integer(item.color));
          Papaya.app.connection.send(message);
        }
        Papaya.display.setCurrent(Papaya.returnScreen);
      }
    }
  }
  
  public final void commandAction(Command command, Displayable displayable)
  {
    if (command == okCommand) {
      if (this.owner == null)
      {
        Papaya.chatInput.insertText(this.labels[this.selected]);
      }
      else
      {
        ListItem item = (ListItem)this.owner;
        // The OK command takes the colour from AppMain.colorPalette at the selected index.
        item.color = AppMain.colorPalette[this.selected];
        Vector message = new Vector();
        message.addElement(new Integer(60));
        message.addElement(new Integer(item.index));
        message.addElement(new Integer(item.color));
        Papaya.app.connection.send(message);
      }
    }
    Papaya.display.setCurrent(Papaya.returnScreen);
    // Wakes any threads waiting on the displayable that issued the command, after the screen has
    // been switched back.
    synchronized (displayable)
    {
      displayable.notifyAll();
      return;
    }
  }
  
  public final void paint(Graphics g)
  {
    this.width = getWidth();
    this.height = getHeight();
    
    g.setColor(0xffffff);
    g.fillRect(0, 0, this.width - 1, 
      this.height - 1);
    g.setColor(0);
    
    // Columns fill the width after an 8-pixel margin: a 176-pixel canvas gives (176 - 8) / 20 = 8.
    this.columns = ((this.width - 8) / 20);
    for (int i = 0; i < this.count; i++)
    {
      int cx = i % this.columns;
      int cy = i / this.columns;
      
      g.drawRect(8 + cx * 20, 8 + cy * 20, 20, 20);
      if (this.mode == 0)
      {
        if (images[i] != null)
        {
          g.drawImage(images[i], 8 + cx * 20 + 2, 8 + cy * 20 + 2, 
            Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          // Without an image, the cell gets an 8-pixel box with both diagonals drawn.
          g.drawRect(8 + cx * 20 + 2, 8 + cy * 20 + 2, 8, 8);
          g.drawLine(8 + cx * 20 + 2, 8 + cy * 20 + 2, 8 + cx * 20 + 2 + 8, 
            8 + cy * 20 + 2 + 8);
          g.drawLine(8 + cx * 20 + 2 + 8, 
            8 + cy * 20 + 2, 
            8 + cx * 20 + 2, 8 + cy * 20 + 2 + 8);
        }
      }
      else
      {
        g.setColor(this.colors[i]);
        g.fillRect(8 + cx * 20 + 1, 8 + cy * 20 + 1, 19, 
          19);
        g.setColor(0);
      }
    }
    // The highlight is drawn last so it covers the selected cell's black border.
    g.setColor(0x00ff00);
    g.drawRect(8 + this.selected % this.columns * 20, 8 + 
      this.selected / this.columns * 20, 20, 20);
  }
}
