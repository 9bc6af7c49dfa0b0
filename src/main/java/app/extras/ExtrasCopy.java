/*
 * Creates an Extras whose map starts with every entry of the given Extras' map.
 */
package app.extras;

import kotlin.jvm.internal.Intrinsics;

public final class ExtrasCopy extends Extras {
    public ExtrasCopy(Extras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        this.map.putAll(initialExtras.map);
    }
}
