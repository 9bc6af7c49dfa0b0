// Plain stand-in for the shrunk font-provider typeface builder; not used by the app's own jobs.
package graphics.typeface;

import android.content.Context;
import android.graphics.Typeface;

import fonts.FontRequestResult;

public final class TypefaceBuilder {
    private TypefaceBuilder() {
    }

    /** The stand-in reads no font files, so no typeface can be built: returns null. */
    public static Typeface buildTypeface(Context context, FontRequestResult[] fonts, int style) {
        return null;
    }
}
