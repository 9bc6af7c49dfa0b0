// Stand-in: Kotlin string trimming helpers, handed on to kotlin-stdlib.
package h0;

import kotlin.text.StringsKt;

public final class e_2 {
    private e_2() {
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence u0(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** The text with every trailing {@code c} removed. */
    public static String v0(String text, char c) {
        return StringsKt.trimEnd(text, new char[]{c});
    }
}
