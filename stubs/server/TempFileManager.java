// Stand-in: the temp files of one request: the folder they go in and the ones made so far.
package server;

import java.io.File;
import java.util.ArrayList;

public final class TempFileManager {
    public final File dir;
    public final ArrayList<TempFile> files = new ArrayList<>();

    public TempFileManager(File dir) {
        this.dir = dir;
    }
}
