/*
 * Stand-in for the MMAPI VideoControl interface, which MicroEmulator lacks: the interface only,
 * with the members the app calls. The host renders no video, so no player hands one out.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Unlike MMAPI's VideoControl, this stub declares no getSnapshot, no size or location getters and
 * no USE_GUI_PRIMITIVE.
 */
public interface VideoControl extends Control {
	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setDisplayLocation(int x, int y);

	void setDisplaySize(int width, int height) throws MediaException;

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;

	void setVisible(boolean visible);
}
