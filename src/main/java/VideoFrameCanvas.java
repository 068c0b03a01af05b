import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

/**
 * A canvas that shows video from a {@link VideoControl} inside a green frame.
 */
final class VideoFrameCanvas extends Canvas {
    private int returnState;

    /**
     * The video is drawn onto this canvas, 2 pixels in from each edge to leave room for the
     * two-pixel frame, or full screen if that placement is refused.
     */
    public VideoFrameCanvas(final VideoControl videoControl, final int returnState) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        this.returnState = returnState;
        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
        try {
            videoControl.setDisplayLocation(2, 2);
            videoControl.setDisplaySize(width - 4, height - 4);
        }
        catch (MediaException ex) {
            try {
                videoControl.setDisplayFullScreen(true);
            }
            catch (MediaException ignored) {}
        }
        videoControl.setVisible(true);
    }

    public final void keyPressed(final int keyCode) {
        if (this.getGameAction(keyCode) == FIRE) {
            AppMain.app.nextState = this.returnState;
        }
    }

    /**
     * Paint the box around the video frame
     */
    public final void paint(final Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        graphics.setColor(0x00ff00);
        graphics.drawRect(0, 0, width - 1, height - 1);
        graphics.drawRect(1, 1, width - 3, height - 3);
    }
}
