// Plain stand-in for the shrunk androidx.fragment back stack entry; not used by the app's own jobs.
package androidx.fragment.app;

public class BackStackRecord {
}
