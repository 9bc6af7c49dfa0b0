// Stand-in: the open connections of an HttpServer; the list is safe to change while another
// thread reads or copies it.
package server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ConnectionRegistry {
    public final List<ConnectionPair> pairs = new CopyOnWriteArrayList<>();
}
