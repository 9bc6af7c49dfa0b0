// Stand-in: compares two HTTP method codes (see app.download.HttpMethods).
package androidx.fragment.app;

public final class u_2 {
    private u_2() {
    }

    /** True when the two method codes are the same. */
    public static boolean a(int first, int second) {
        return first == second;
    }
}
