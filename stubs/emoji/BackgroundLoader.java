// Plain stand-in for the shrunk EmojiCompat background metadata loader; not used by the app's own jobs.
package emoji;

import android.content.Context;

public class BackgroundLoader {
    public final Context context;

    public BackgroundLoader(Context context) {
        this.context = context;
    }
}
