// Stand-in: shared helpers of the local HTTP server (a logger and a quiet close).
package server;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ServerCore {
    public static final Logger LOGGER = Logger.getLogger("server.ServerCore");

    private ServerCore() {
    }

    /** Closes without throwing; null is ignored. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            LOGGER.log(Level.FINE, "Could not close " + closeable, e);
        }
    }
}
