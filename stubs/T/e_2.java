// Stand-in: a temp file of one request, created in the given folder; T.m_2 deletes it when
// the request is done.
package T;

import java.io.File;
import java.io.IOException;

public final class e_2 {
    public final File a;

    public e_2(File dir) throws IOException {
        this.a = File.createTempFile("local-server-", ".tmp", dir);
    }
}
