// Plain stand-in for a shrunk library text-view typeface holder; not used by the app's own jobs.
package app.widget;

import android.graphics.Typeface;

public class ComponentHolder {
    public Typeface typeface;

    /** Keeps the typeface it is given. */
    public void b(Typeface typeface) {
        this.typeface = typeface;
    }
}
