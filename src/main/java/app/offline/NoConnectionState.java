/*
 * Value describing a failed connection attempt, carrying a required non-null detail text. Two
 * instances are equal exactly when their detail strings are equal, and the hash is the detail's
 * own hash, consistent with equals.
 */
package app.offline;

import runtime.Checks;
import support.FontFileUtils;

public final class NoConnectionState extends FontFileUtils {

    public final String detail;

    public NoConnectionState(String detalle) {
        Checks.checkParameterNotNull(detalle, "detalle");
        this.detail = detalle;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NoConnectionState)) {
            return false;
        }
        NoConnectionState other = (NoConnectionState) obj;
        return Checks.areEqual(this.detail, other.detail);
    }

    @Override
    public final int hashCode() {
        return this.detail.hashCode();
    }

    @Override
    public final String toString() {
        return "SinConexion(detalle=" + this.detail + ")";
    }
}
