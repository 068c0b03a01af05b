import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A class to abstract away the process of creating audio/video players
 */
public final class PlayerFactory {
    /**
     * Creates a {@link Player} to play a byte array of media as a
     * specified MIME type
     *
     * @param data the byte array
     * @param mimeType the MIME type
     *
     * @return the created {@link Player} instance
     */
    static Player createPlayer(final byte[] data, final String mimeType) {
        // Returns null if creating the player fails; a player that was created but failed to
        // realize or prefetch is returned too. The input stream is closed in every case.
        Player player = null;
        ByteArrayInputStream byteArrayInputStream = null;
        try {
            (player = Manager.createPlayer(byteArrayInputStream = new ByteArrayInputStream(data), mimeType)).realize();
            player.prefetch();
        }
        catch (Exception ex) {}
        finally {
            if (byteArrayInputStream != null) {
                try {
                    byteArrayInputStream.close();
                }
                catch (IOException ignored) {}
            }
        }
        return player;
    }
}
