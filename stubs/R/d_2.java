// Stand-in: the charset constant LocalServer reads before a PIN check.
package R;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class d_2 {
    public static final Charset a = StandardCharsets.UTF_8;

    private d_2() {
    }
}
