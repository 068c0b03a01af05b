/*
 * Carries messages over a TCP socket. send queues objects, one thread writes each as a 4-byte
 * length and the serialised message, and another reads length-prefixed frames into inbox as byte
 * arrays. run becomes the reader when running is false and the writer when it is already true, so
 * the reader call must set running before the writer thread enters. Opening failures show a form
 * and wait for retry or exit. A read or write failure disconnects, empties the queue, switches the
 * app offline and queues an error message.
 */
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
  /**
   * Priority of the command last chosen on a connection form: -1 while waiting, 1 for Reconnect or
   * Retry, 2 for Exit. It is volatile so the polling loop sees the value set by the UI thread.
   */
  private volatile int choice = -1;
  private Vector sendQueue = new Vector();
  
  public final void commandAction(Command command, Displayable displayable)
  {
    this.choice = command.getPriority();
    if (this.choice == 2) {
      Papaya.exit();
    }
  }
  
  protected final boolean connect()
  {
    do {
      try
      {
        String address = new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString();
        
        // The third argument asks for timeouts, which is why the reads in run handle
        // InterruptedIOException.
        this.socket = (SocketConnection)Connector.open(address, Connector.READ_WRITE, true);
        
        this.input = this.socket.openDataInputStream();
        this.output = this.socket.openDataOutputStream();
        
        return true;
      } catch (SecurityException e) {
        Form form = new Form("User cancel the connection");
        form.append("Are you sure to disconnect from the network and exit?");
        form.setCommandListener(this);
        
        form.addCommand(new Command("Reconnect", Command.OK, 1));
        form.addCommand(new Command("Exit", Command.CANCEL, 2));
        
        Papaya.display.setCurrent(form);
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
        // Other failures only prompt the user while the transport is still active; otherwise
        // connecting stops at once.
        if (!this.active)
          return false;
        Form form = new Form("Connecting failed");
        form.append(new StringBuffer().append("Reason: ").append(ex.toString()).toString());
        form.setCommandListener(this);
        
        form.addCommand(new Command("Retry", Command.OK, 1));
        form.addCommand(new Command("Exit", Command.CANCEL, 2));
        
        Papaya.display.setCurrent(form);
        while (this.choice == -1) {
          try
          {
            Thread.sleep(100L);
          }
          catch (Exception ignored) {}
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
          if (this.sendQueue.size() > 0)
          {
            // The head of the queue is removed only after the write and flush succeed.
            Object message = this.sendQueue.elementAt(0);
            this.output.writeInt(ByteUtil.sizeOf(message));
            ByteUtil.write(this.output, message);
            this.output.flush();
            this.sendQueue.removeElementAt(0);
            count = 0;
          }
          else
          {
            Thread.sleep(100L);
            // Send a keep-alive message after about 30 idle seconds.
            if (++count >= 300)
            {
              Vector message = new Vector();
              message.addElement(new Integer(9999));
              this.output.writeInt(ByteUtil.sizeOf(message));
              ByteUtil.write(this.output, message);
              this.output.flush();
              count = 0;
            }
          }
        }
        catch (Exception ex)
        {
          // Errors while state is not 2 are ignored, and the loop continues while running is true.
          if (this.state == 2)
          {
            disconnect();
            this.sendQueue.removeAllElements();
            if (!AppMain.current.offline) {
              AppMain.current.goOffline();
            }
            Vector message = new Vector();
            message.addElement(new Integer(9998));
            message.addElement(new StringBuffer().append("write error:").append(ex).toString());
            this.sendQueue.addElement(message);
            

            break;
          }
        }
      }
      return;
    }
    // From here this call acts as the reader; setting running first sends a later run call into
    // the writer branch.
    this.running = true;
    this.state = 2;
    
    byte[] header = new byte[4];
    
    while (this.state == 2) {
      try
      {
        int position = 0;
        while (position < 4)
        {
          int b = -1;
          try
          {
            b = this.input.read(header, position, 4 - position);
          }
          catch (InterruptedIOException ex) {
            // A timed-out read reports the bytes it moved before stopping; a negative count is
            // treated as none.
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
        // The length is big-endian: bytes 00 00 01 2C give 300.
        int length = (header[3] & 0xFF | (header[2] & 0xFF) << 8 | (header[1] & 0xFF) << 16 | (header[0] & 0xFF) << 24);
        
        if (length < 0) {
          throw new IOException(new StringBuffer().append("invalid length:").append(length).toString());
        }
        // Zero-length frames carry nothing and are skipped.
        if (length != 0)
        {
          // The payload is read in pieces of at most 4096 bytes, so a 10000-byte frame needs at
          // least three reads: 4096, 4096 and 1808.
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
          this.sendQueue.removeAllElements();
          if (!AppMain.current.offline) {
            AppMain.current.goOffline();
          }
          Vector message = new Vector();
          message.addElement(new Integer(9998));
          message.addElement(new StringBuffer().append("read error:").append(ex).toString());
          this.sendQueue.addElement(message);
          break;
        }
      }
    }
    
    // Clearing running also ends the writer loop, which tests the same flag.
    disconnect();
    this.state = 0;
    this.running = false;
  }
  
  public final boolean send(Object object)
  {
    // A closed transport is reopened before queueing.
    if (getState() == 0) {
      open(this.host, this.port);
    }
    // A null object only asks whether messages are still waiting to be sent.
    if (object == null) {
      if (this.sendQueue.size() > 0) {
        return true;
      }
      return false;
    }
    
    this.sendQueue.addElement(object);
    return true;
  }
}
