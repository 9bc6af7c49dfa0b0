// Stand-in: a compiled regex (the Kotlin Regex that LocalServer uses for its routes).
package d0;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class e_2 {
    public final Pattern pattern;

    public e_2(String pattern) {
        this.pattern = Pattern.compile(pattern);
    }

    /** Match of the whole input, or null when the input does not match. */
    public G.a_2 a(CharSequence input) {
        Matcher matcher = pattern.matcher(input);
        if (!matcher.matches()) {
            return null;
        }
        return new G.a_2(matcher.toMatchResult(), null);
    }
}
