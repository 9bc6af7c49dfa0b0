/*
 * Back-press handler shared by two owners, selected by the constructor used. With a MainActivity
 * owner, back walks the WebView history; with a FragmentManager owner, it works on the back stack.
 * The activity variant is enabled from creation, so it intercepts every back press. The fragment
 * variant starts disabled and does nothing until its enabled state is changed.
 */
package app.offline;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;

import com.dalnoto.app.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import runtime.Checks;

public final class BackPressCallback extends OnBackPressedCallback {
    public final Object owner;
    public final int kind;

    public BackPressCallback(MainActivity activity) {
        super(true);
        this.kind = 0;
        owner = activity;
    }

    public BackPressCallback(FragmentManager manager) {
        super(false);
        this.kind = 1;
        owner = manager;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (this.kind) {
            case 0:
                WebView webView = ((MainActivity) this.owner).webView;
                if (webView == null) {
                    Checks.throwUninitialized("webView");
                    throw null;
                }
                // When the WebView has no history the press is still consumed and nothing happens,
                // because an enabled callback replaces the default back handling.
                if (webView.canGoBack()) {
                    WebView webView2 = ((MainActivity) this.owner).webView;
                    if (webView2 != null) {
                        webView2.goBack();
                        return;
                    } else {
                        Checks.throwUninitialized("webView");
                        throw null;
                    }
                }
                return;
            default:
                FragmentManager manager = (FragmentManager) this.owner;
                manager.e(true);
                if (manager.g.a) {
                    manager.e(false);
                    manager.d(true);
                    ArrayList records = manager.B;
                    ArrayList isPop = manager.C;
                    ArrayList backStack = manager.d;
                    // lastIndex is size minus one, so the loop below runs exactly once and moves
                    // only the top record. A null or empty list gives -1 and skips the loop.
                    int lastIndex = (backStack == null || backStack.isEmpty()) ? -1 : manager.d.size() - 1;
                    if (lastIndex >= 0) {
                        for (int index = manager.d.size() - 1; index >= lastIndex; index--) {
                            // records and isPop are parallel lists: each removed record is paired
                            // with TRUE at the same index.
                            records.add((BackStackRecord) manager.d.remove(index));
                            isPop.add(Boolean.TRUE);
                        }
                        manager.b = true;
                        // The try/finally makes the closing call run even when the call inside the
                        // try throws.
                        try {
                            manager.i(records, isPop);
                        } finally {
                            manager.a();
                        }
                    }
                    manager.j();
                    ((HashMap) manager.c.b_2).values().removeAll(Collections.singleton(null));
                    return;
                }
                manager.f.b();
                return;
        }
    }
}
