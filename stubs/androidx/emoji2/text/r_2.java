// Plain stand-in for the shrunk EmojiCompat font-request metadata loader; not used by the app's own jobs.
package androidx.emoji2.text;

import android.content.Context;

import java.util.concurrent.Executor;

import fonts.FontRequestResult;
import support.FontFileUtils;

public class r_2 {
    public final Context a;
    /** Lock guarding {@link #f} and {@link #h}. */
    public final Object d = new Object();
    public Executor f;
    public FontFileUtils h;

    public r_2(Context context) {
        this.a = context;
    }

    /** No font provider is behind this stand-in, so the fetch always reports a not-OK status (1). */
    public FontRequestResult b() {
        return new FontRequestResult(1, null);
    }

    /** Ends a load: the callback is dropped. */
    public void a() {
        synchronized (d) {
            h = null;
        }
    }

    /** Starts a load by registering the request's callback. */
    public void t(l_2 request) {
        synchronized (d) {
            h = request.callback;
        }
    }
}
