// Stand-in: Kotlin's isBlank, handed on to kotlin-stdlib.
package h0;

import kotlin.text.StringsKt;

public final class m_2 {
    private m_2() {
    }

    /** True when the text is empty or only whitespace. */
    public static boolean X(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
