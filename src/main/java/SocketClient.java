import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class SocketClient extends StreamTransport implements CommandListener {
  private SocketConnection socket;
  private volatile int choice = -1;
  private Vector outbox2 = new Vector();
  
  public final void commandAction(Command cmd, Displayable cur)
  {
    this.choice = cmd.getPriority();
    if (this.choice == 2) {
      Papaya.exit();
    }
  }
  
  protected final boolean connect()
  {
    do {
      try
      {
        String addr = new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString();
        
        this.socket = (SocketConnection)Connector.open(addr, 3, true);
        
        this.input = this.socket.openDataInputStream();
        this.output = this.socket.openDataOutputStream();
        
        return true;
      } catch (SecurityException e) {
        Form fm = new Form("User cancel the connection");
        fm.append("Are you sure to disconnect from the network and exit?");
        fm.setCommandListener(this);
        
        fm.addCommand(new Command("Reconnect", 4, 1));
        fm.addCommand(new Command("Exit", 3, 2));
        
        Papaya.display.setCurrent(fm);
        while (this.choice == -1) {
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception ex) {}
        }
        Papaya.display.setCurrent(Papaya.app);
        if (this.choice == 2)
        {
          this.state = 0;
          Papaya.exit();
          return false;
        }
        this.choice = -1;
      } catch (Exception ex) {
        if (!this.active)
          return false;
        Form fm = new Form("Connecting failed");
        fm.append(new StringBuffer().append("Reason: ").append(ex.toString()).toString());
        fm.setCommandListener(this);
        
        fm.addCommand(new Command("Retry", 4, 1));
        fm.addCommand(new Command("Exit", 3, 2));
        
        Papaya.display.setCurrent(fm);
        while (this.choice == -1) {
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception ex2) {}
        }
        Papaya.display.setCurrent(Papaya.app);
        if (this.choice == 2)
        {
          return false;
        }
        this.choice = -1;
      }
    }
    while (true);
  }
  
  public final void run()
  {
    if (this.running)
    {
      int count = 0;
      while (this.running) {
        try
        {
          if (this.outbox2.size() > 0)
          {
            Object v = this.outbox2.elementAt(0);
            this.output.writeInt(ByteUtil.sizeOf(v));
            ByteUtil.write(this.output, v);
            this.output.flush();
            this.outbox2.removeElementAt(0);
            count = 0;
          }
          else
          {
            Thread.sleep(100L);
            // Send a keep-alive message after about 30 idle seconds.
            if (++count >= 300)
            {
              Vector v = new Vector();
              v.addElement(new Integer(9999));
              this.output.writeInt(ByteUtil.sizeOf(v));
              ByteUtil.write(this.output, v);
              this.output.flush();
              count = 0;
            }
          }
        }
        catch (Exception ex)
        {
          if (this.state == 2)
          {
            disconnect();
            this.outbox2.removeAllElements();
            if (!AppMain.current.offline) {
              AppMain.current.goOffline();
            }
            Vector v = new Vector();
            v.addElement(new Integer(9998));
            v.addElement(new StringBuffer().append("write error:").append(ex).toString());
            this.outbox2.addElement(v);
            

            break;
          }
        }
      }
      return;
    }
    this.running = true;
    this.state = 2;
    
    byte[] bufheader = new byte[4];
    
    while (this.state == 2) {
      try
      {
        int position = 0;
        while (position < 4)
        {
          int b = -1;
          try
          {
            b = this.input.read(bufheader, position, 4 - position);
          }
          catch (InterruptedIOException ex) {
            if ((b = ex.bytesTransferred) < 0)
              b = 0;
          }
          if (b == -1) {
            throw new IOException("end of stream");
          }
          position += b;
          if (position != 4) {
            Thread.sleep(100L);
          }
        }
        int length = (bufheader[3] & 0xFF | (bufheader[2] & 0xFF) << 8 | (bufheader[1] & 0xFF) << 16 | (bufheader[0] & 0xFF) << 24);
        
        if (length < 0) {
          throw new IOException(new StringBuffer().append("invalid length:").append(length).toString());
        }
        if (length != 0)
        {
          int chunkSize = length < 4096 ? length : 4096;
          byte[] chunk = new byte[chunkSize];
          ByteArrayOutputStream received = new ByteArrayOutputStream(chunkSize);
          position = 0;
          while (position < length)
          {
            int b = -1;
            try
            {
              b = this.input.read(chunk, 0, Math.min(chunk.length, length - position));
            }
            catch (InterruptedIOException ex) {
              if ((b = ex.bytesTransferred) < 0)
                b = 0;
            }
            if (b == -1) {
              throw new IOException("end of stream");
            }
            if (b > 0) {
              received.write(chunk, 0, b);
              position += b;
            }
            if (position != length) {
              Thread.sleep(100L);
            }
          }
          byte[] bytes = received.toByteArray();
          this.inbox.addElement(bytes);
        }
      }
      catch (Exception ex)
      {
        if (this.state == 2)
        {
          disconnect();
          this.outbox2.removeAllElements();
          if (!AppMain.current.offline) {
            AppMain.current.goOffline();
          }
          Vector v = new Vector();
          v.addElement(new Integer(9998));
          v.addElement(new StringBuffer().append("read error:").append(ex).toString());
          this.outbox2.addElement(v);
          break;
        }
      }
    }
    
    disconnect();
    this.state = 0;
    this.running = false;
  }
  
  public final boolean send(Object object)
  {
    if (getState() == 0) {
      open(this.host, this.port);
    }
    if (object == null) {
      if (this.outbox2.size() > 0) {
        return true;
      }
      return false;
    }
    
    this.outbox2.addElement(object);
    return true;
  }
}
