/*
 * Stateless marker for a rejected activation code. Every instance equals every other and shares
 * one fixed hash code, and the text form carries the message shown to the user.
 */
package app.offline;

import support.FontFileUtils;

public final class InvalidCodeState extends FontFileUtils {

    @Override
    public final boolean equals(Object obj) {
        return this == obj || (obj instanceof InvalidCodeState);
    }

    @Override
    public final int hashCode() {
        return -2088620779;
    }

    @Override
    public final String toString() {
        return "CodigoNoSirve(mensaje=Ese código no es válido, ya se usó, o venció. Revisa que esté bien escrito.)";
    }
}
