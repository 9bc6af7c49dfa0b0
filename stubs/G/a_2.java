// Stand-in: a two-slot holder. LocalServer uses it as the session's temp-file manager
// (a = temp dir File, b = ArrayList of T.e_2) and as the regex match that d0.e_2.a returns
// (a = the java.util.regex.MatchResult), whose b() gives the group values.
package G;

import java.util.regex.MatchResult;

public final class a_2 {
    public Object a;
    public Object b;

    public a_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }

    /** Group values of the match, group 0 first; a group that did not take part is "". */
    public h0.d_2 b() {
        MatchResult match = (MatchResult) a;
        h0.d_2 groups = new h0.d_2();
        for (int i = 0; i <= match.groupCount(); i++) {
            String group = match.group(i);
            groups.add(group != null ? group : "");
        }
        return groups;
    }
}
