// Stand-in: Kotlin's mapCapacity, handed on to kotlin-stdlib.
package V;

import kotlin.collections.MapsKt;

public final class t_2 {
    private t_2() {
    }

    /** Hash map capacity that holds expectedSize entries without growing. */
    public static int R(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
