/*
 * Holds one downloadable app version as four final values, with equality, hashing and text form
 * all built from every field.
 */
package app.offline;

import java.util.Objects;

/** Una versión de la app disponible para descargar. Inmutable. */
public final class VersionDisponible {
    public final int    versionCode;
    public final String versionName;
    public final String url;
    public final String notas;

    /**
     * No argument is checked, so any of the three strings may be null; equals and hashCode accept
     * null fields.
     */
    public VersionDisponible(int versionCode, String versionName, String url, String notas) {
        this.versionCode   = versionCode;
        this.versionName   = versionName;
        this.url           = url;
        this.notas         = notas;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VersionDisponible)) {
            return false;
        }
        VersionDisponible other = (VersionDisponible) o;
        if (this.versionCode != other.versionCode) {
            return false;
        }
        if (!Objects.equals(versionName, other.versionName)) {
            return false;
        }
        if (!Objects.equals(url, other.url)) {
            return false;
        }
        if (!Objects.equals(notas, other.notas)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies the running sum by 31 before adding the next field, so field order
        // matters; versionCode 2 with all strings null gives 2*31*31*31 = 59582, and large values
        // wrap around silently.
        int result = Integer.hashCode(versionCode) * 31;
        result = (Objects.hashCode(versionName) + result) * 31;
        result = (Objects.hashCode(url) + result) * 31;
        return Objects.hashCode(notas) + result;
    }

    @Override
    public final String toString() {
        return "VersionDisponible(versionCode=" + versionCode + ", versionName=" + versionName + ", url=" + url + ", notas=" + notas + ")";
    }
}
