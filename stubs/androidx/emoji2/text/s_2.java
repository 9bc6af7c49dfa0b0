// Plain stand-in for the shrunk EmojiCompat font-request config; not used by the app's own jobs.
package androidx.emoji2.text;

public class s_2 {
    public final r_2 a;

    public s_2(r_2 loader) {
        this.a = loader;
    }
}
