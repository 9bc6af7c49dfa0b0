// Stand-in: Kotlin stream and file helpers, handed on to kotlin-stdlib.
package q0;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class l_2 {
    private l_2() {
    }

    /** Copies the whole input to the output; returns the number of bytes copied. */
    public static long i(InputStream input, OutputStream output) {
        return ByteStreamsKt.copyTo(input, output, 8192);
    }

    /** The file's text, read as UTF-8. */
    public static String J(File file) {
        return FilesKt.readText(file, Charsets.UTF_8);
    }

    /** Writes the text to the file as UTF-8, replacing what was there. */
    public static void Q(File file, String text) {
        FilesKt.writeText(file, text, Charsets.UTF_8);
    }
}
