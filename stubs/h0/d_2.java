// Stand-in: the group values of a regex match (see G.a_2.b()), group 0 first.
package h0;

import java.util.ArrayList;

public final class d_2 extends ArrayList<String> {
}
