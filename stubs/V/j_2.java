// Stand-in: Kotlin's collectionSizeOrDefault, handed on to kotlin-stdlib.
package V;

import kotlin.collections.CollectionsKt;

public final class j_2 {
    private j_2() {
    }

    /** The size when the iterable is a Collection, otherwise 10. */
    public static int U(Iterable<?> iterable) {
        return CollectionsKt.collectionSizeOrDefault(iterable, 10);
    }
}
