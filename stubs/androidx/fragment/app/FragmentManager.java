// Plain stand-in for the shrunk androidx.fragment FragmentManager back handling; not used by the app's own jobs.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentManager {
    /** Back-press state: {@code a} tells whether the press pops the back stack. */
    public static final class BackState {
        public boolean a;
    }

    /** Fragment store: {@code b_2} maps keys to active fragment entries. */
    public static final class Store {
        public final HashMap<String, Object> b_2 = new HashMap<>();
    }

    /** Where a back press goes when it does not pop the back stack. */
    public static final class Fallback {
        public void b() {
        }
    }

    public final BackState g = new BackState();
    public final Store c = new Store();
    public final Fallback f = new Fallback();
    /** Records being executed and, at the same index, whether each is a pop. */
    public final ArrayList<BackStackRecord> B = new ArrayList<>();
    public final ArrayList<Boolean> C = new ArrayList<>();
    /** The back stack. */
    public ArrayList<BackStackRecord> d = new ArrayList<>();
    /** Set while records are being executed. */
    public boolean b;

    /** Runs pending actions; the stand-in has none. */
    public void e(boolean allowStateLoss) {
    }

    /** Gets ready to execute records; nothing to prepare in the stand-in. */
    public void d(boolean allowStateLoss) {
    }

    /** Executes the given records; the stand-in has no fragments to move. */
    public void i(ArrayList<BackStackRecord> records, ArrayList<Boolean> isPop) {
    }

    /** Ends an execution: clears the flag and the record lists. */
    public void a() {
        b = false;
        C.clear();
        B.clear();
    }

    /** Follow-up after execution; nothing to do in the stand-in. */
    public void j() {
    }
}
