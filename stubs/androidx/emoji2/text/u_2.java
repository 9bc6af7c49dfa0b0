// Plain stand-in for the shrunk EmojiCompat metadata repository; not used by the app's own jobs.
package androidx.emoji2.text;

import android.graphics.Typeface;

public class u_2 {
    public final Typeface typeface;
    public final Object metadata;

    public u_2(Typeface typeface, Object metadata) {
        this.typeface = typeface;
        this.metadata = metadata;
    }
}
