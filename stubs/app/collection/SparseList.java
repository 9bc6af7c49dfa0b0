// Plain stand-in for a shrunk library sparse array; not used by the app's own jobs.
package app.collection;

public class SparseList {
    public int size;
    public Object[] values = new Object[0];
}
