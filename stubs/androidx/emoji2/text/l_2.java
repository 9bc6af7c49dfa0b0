// Plain stand-in for the shrunk EmojiCompat metadata-load request; not used by the app's own jobs.
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

import support.FontFileUtils;

public class l_2 {
    public final FontFileUtils callback;
    public final ThreadPoolExecutor executor;

    public l_2(FontFileUtils callback, ThreadPoolExecutor executor) {
        this.callback = callback;
        this.executor = executor;
    }
}
