// Stand-in for kotlin's shrunk ArraysKt.joinToString: hands on to kotlin-stdlib.
package collections;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;

public final class Base64Encoder {
    /** Joins each byte as the transform writes it, with no separator. */
    public static String joinToString(byte[] bytes, Function1 transform) {
        return ArraysKt.joinToString(bytes, "", "", "", -1, "...", transform);
    }
}
