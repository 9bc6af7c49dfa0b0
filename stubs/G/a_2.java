// Stand-in: a two-slot holder. LocalServer uses it as the session's temp-file manager
// (a = temp dir File, b = ArrayList of T.e_2).
package G;

public final class a_2 {
    public Object a;
    public Object b;

    public a_2(Object a, Object b) {
        this.a = a;
        this.b = b;
    }
}
