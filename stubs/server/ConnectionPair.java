// Stand-in: one open connection of HttpServer, kept so the service can close it on shutdown
// (first = the socket's input stream, second = the socket).
package server;

import java.io.Closeable;

public final class ConnectionPair {
    public final Closeable first;
    public final Closeable second;

    public ConnectionPair(Closeable first, Closeable second) {
        this.first = first;
        this.second = second;
    }
}
