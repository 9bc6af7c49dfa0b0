/*
 * Value for the preparing phase carrying a status message. Equality compares messages with the
 * null-aware helper, the hash is the message's own hash, and the text form wraps the message as
 * Preparando(mensaje=...).
 */
package app.offline;

import runtime.Checks;
import support.FontFileUtils;

public final class PreparingState extends FontFileUtils {

    public final String message;

    public PreparingState(String message) {
        this.message = message;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PreparingState)) {
            return false;
        }
        PreparingState other = (PreparingState) obj;
        return Checks.areEqual(this.message, other.message);
    }

    @Override
    public final int hashCode() {
        return this.message.hashCode();
    }

    @Override
    public final String toString() {
        return "Preparando(mensaje=" + this.message + ")";
    }
}
