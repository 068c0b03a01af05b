/*
 * Shows an implicit List that walks the device file system from the list of roots, and keeps the
 * caller inside selectFile until a file is loaded, the browser is closed, or a save finishes.
 * commandAction only records the pressed command's priority in the volatile action field, and
 * selectFile loops on the caller's thread, polling that field every 100 ms and acting on it. dir,
 * root and nestLevel carry the current position from one pass of the loop to the next.
 */
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * An implementation of a simple file browser.
 */
public final class FileBrowser extends List implements CommandListener {
    /**
     * Pending command as a priority: -1 means none, 1 open, 2 close and 3 save. commandAction
     * writes it and the loop in selectFile reads and resets it; volatile makes the write visible
     * to the polling thread.
     */
    private volatile int action;
    /**
     * Connection on the current directory or chosen entry; null while the roots are shown or once
     * a file is finished with.
     */
    private FileConnection root;
    private String dir;
    /**
     * Number of directories entered below a root; choosing ".." when this drops to 0 returns to
     * the list of roots.
     */
    private int nestLevel;
    protected byte[] fileData;
    protected String fileExtension;

    /**
     * Constructs a new {@link FileBrowser} instance.
     */
    public FileBrowser() {
        super("Select File", List.IMPLICIT);
        this.action = -1;
        this.root = null;
        this.dir = "";
        this.nestLevel = 0;
        Command openCommand;
        this.addCommand(openCommand = new Command("Open", Command.OK, 1));
        // With Open as the select command, choosing an item in the implicit list sets action to 1.
        this.setSelectCommand(openCommand);
        this.addCommand(new Command("Close", Command.BACK, 2));
        this.setCommandListener(this);
    }

    /**
     * mode is not read; this form differs only by the extra Ok command, whose priority 3 makes
     * selectFile write its data argument.
     */
    public FileBrowser(final int mode) {
        super("Select File", List.IMPLICIT);
        this.action = -1;
        this.root = null;
        this.dir = "";
        this.nestLevel = 0;
        Command openCommand;
        this.addCommand(openCommand = new Command("Open", Command.OK, 1));
        this.setSelectCommand(openCommand);
        this.addCommand(new Command("Ok", Command.HELP, 3));
        this.addCommand(new Command("Close", Command.BACK, 2));
        this.setCommandListener(this);
    }

    protected final boolean selectFile(final byte[] data, final String fileName) {
        // Kept so the earlier screen is shown again on every way out of the loop.
        final Displayable currentDisplayable = Papaya.display.getCurrent();
        Papaya.display.setCurrent(this);
        boolean running = true;
        boolean loaded = false;
        while (running) {
            Enumeration entries;
            // An empty dir shows the roots; a failure while listing or opening ends the browse
            // with false.
            if (this.dir.length() == 0) {
                try {
                    entries = FileSystemRegistry.listRoots();
                }
                catch (Exception ex) {
                    break;
                }
                this.setTitle("root");
                this.deleteAll();
            }
            else {
                try {
                    // After a directory is chosen, root is still the connection opened on it, so
                    // it is reused here to list that directory.
                    if (this.root == null) {
                        this.root = (FileConnection)Connector.open("file:///" + this.dir, Connector.READ);
                    }
                    entries = this.root.list();
                    this.setTitle(this.dir);
                    this.deleteAll();
                    this.append("..", null);
                }
                catch (Exception ex) {
                    break;
                }
            }
            while (entries.hasMoreElements()) {
                this.append((String)entries.nextElement(), null);
            }
            // Drops any command given while the list was being rebuilt.
            this.action = -1;
            while (true) {
                if (this.action == 1) {
                    this.action = -1;
                    int selectedIndex;
                    if ((selectedIndex = this.getSelectedIndex()) >= 0 && selectedIndex < this.size()) {
                        try {
                            if (this.getString(selectedIndex).equals("..")) {
                                if (--this.nestLevel == 0) {
                                    try {
                                        this.root.close();
                                    }
                                    catch (Exception ex) {}
                                    this.root = null;
                                    this.dir = "";
                                    break;
                                }
                                int i;
                                // Starts at the second-to-last character to skip dir's trailing
                                // separator: for "a/b/" it stops at index 1 and dir becomes "a/".
                                // With no separator found, dir stays as it is.
                                for (i = this.dir.length() - 2; i >= 0 && this.dir.charAt(i) != '/' && this.dir.charAt(i) != '\\'; --i) {}
                                if (i >= 0) {
                                    this.dir = this.dir.substring(0, i + 1);
                                }
                                try {
                                    this.root.close();
                                }
                                catch (Exception ex) {}
                                this.root = null;
                                break;
                            }
                            // Opens the chosen entry as dir plus its listed name; on failure root
                            // is closed and cleared, so the command has no effect.
                            if (this.root == null) {
                                this.root = (FileConnection)Connector.open("file:///" + this.dir + this.getString(selectedIndex), Connector.READ);
                            }
                            else {
                                // Opens the entry anew: the host's setFileConnection does not move
                                // the connection.
                                this.root.close();
                                this.root = (FileConnection)Connector.open("file:///" + this.dir + this.getString(selectedIndex), Connector.READ);
                            }
                        }
                        catch (Exception ex) {
                            try {
                                this.root.close();
                            }
                            catch (Exception ignored) {}
                            this.root = null;
                        }
                        if (this.root != null) {
                            // A directory stays open in root and becomes the new dir; the break
                            // rebuilds the list from it.
                            if (this.root.isDirectory()) {
                                ++this.nestLevel;
                                this.dir = this.dir + this.getString(selectedIndex);
                                break;
                            }
                            if (this.root.canRead()) {
                                long fileSize = 0L;
                                try {
                                    // If the size can't be read it stays 0, so the file is still
                                    // read.
                                    fileSize = this.root.fileSize();
                                }
                                catch (Exception ex) {}
                                // Files of 262144 bytes or more are not read, and the browser
                                // keeps waiting for another command.
                                if (fileSize < 262144L) {
                                    try {
                                        this.fileData = ByteUtil.readAll(this.root.openInputStream());
                                        final String name = this.root.getName();
                                        final int index = name.indexOf('.');
                                        // The extension is everything after the first dot:
                                        // "a.tar.gz" gives "tar.gz", while "notes.backup" gives
                                        // "backup", which at six characters is cleared to "".
                                        this.fileExtension = ((index == -1) ? "" : name.substring(index + 1));
                                        if (this.fileExtension.length() > 5) {
                                            this.fileExtension = "";
                                        }
                                        try {
                                            this.root.close();
                                        }
                                        catch (Exception ex) {}
                                        this.root = null;
                                        loaded = true;
                                    }
                                    catch (Exception ex) {
                                        try {
                                            this.root.close();
                                        }
                                        catch (Exception ignored) {}
                                        this.root = null;
                                    }
                                    // Any read attempt ends the browse; loaded is true only when
                                    // the bytes and extension were stored.
                                    running = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                else {
                    // Close: root is closed where possible and selectFile returns loaded, false
                    // unless a file was read.
                    if (this.action == 2) {
                        this.action = -1;
                        try {
                            this.root.close();
                        }
                        catch (Exception ex) {}
                        this.root = null;
                        running = false;
                        break;
                    }
                    // Save: writes data as fileName in the shown directory, then sets action to 2
                    // so that the next poll closes the browser; a failure prints a message and
                    // also closes.
                    if (this.action == 3) {
                        try {
                            // An existing file of that name is left untouched.
                            final FileConnection fileConnection = (FileConnection)Connector.open("file:///" + this.dir + fileName, Connector.READ_WRITE);
                            if (!fileConnection.exists()) {
                                fileConnection.create();
                                final OutputStream out;
                                (out = fileConnection.openOutputStream()).write(data);
                                out.close();
                            }
                            fileConnection.close();
                        }
                        catch (Exception ex) {
                            System.out.println("get file error!!!!!!");
                        }
                        this.action = 2;
                    }
                }
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex) {}
            }
        }
        Papaya.display.setCurrent(currentDisplayable);
        return loaded;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
        // Only the priority is kept, so commands are told apart by their priority alone.
        this.action = command.getPriority();
    }
}
