// Stand-in: Kotlin's Reader.readText, handed on to kotlin-stdlib.
package q0;

import java.io.Reader;

import kotlin.io.TextStreamsKt;

public final class d_2 {
    private d_2() {
    }

    /** Everything left in the reader, as one string. */
    public static String L(Reader reader) {
        return TextStreamsKt.readText(reader);
    }
}
