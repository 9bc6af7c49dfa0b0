// Plain stand-in for the shrunk font-provider fetch result; not used by the app's own jobs.
package fonts;

import java.io.File;

public class FontRequestResult {
    /** 0 means OK; anything else is a failure. */
    public final int statusCode;
    /** The fetched font file, or null when none was fetched. */
    public final File fontFile;

    public FontRequestResult(int statusCode, File fontFile) {
        this.statusCode = statusCode;
        this.fontFile = fontFile;
    }
}
