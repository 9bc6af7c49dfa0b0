// Stand-in: Kotlin's ByteArray.copyInto, handed on to kotlin-stdlib.
package V;

import kotlin.collections.ArraysKt;

public final class g_2 {
    private g_2() {
    }

    /** Copies src[start, end) into dest from destOffset on. */
    public static void S(int destOffset, int start, int end, byte[] src, byte[] dest) {
        ArraysKt.copyInto(src, dest, destOffset, start, end);
    }
}
