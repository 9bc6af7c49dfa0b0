// Plain stand-in for the shrunk profileinstaller format-version table; not used by the app's own jobs.
package app.download;

public final class FormatVersions {
    private FormatVersions() {
    }

    // Marker bytes only (the API level), so each level's choice stays distinguishable.
    public static final byte[] forApi26 = {26};
    public static final byte[] forApi27 = {27};
    public static final byte[] forApi28 = {28};
    public static final byte[] forApi31 = {31};
}
