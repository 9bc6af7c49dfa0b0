// Stand-in: a temp file of one request, created in the given folder; HttpServer deletes it when
// the request is done.
package server;

import java.io.File;
import java.io.IOException;

public final class TempFile {
    public final File file;

    public TempFile(File dir) throws IOException {
        this.file = File.createTempFile("local-server-", ".tmp", dir);
    }
}
