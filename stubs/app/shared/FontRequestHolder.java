// Plain stand-in for a shrunk library factory object selected by an int; not used by the app's own jobs.
package app.shared;

public class FontRequestHolder {
    public final int kind;

    public FontRequestHolder(int kind) {
        this.kind = kind;
    }
}
