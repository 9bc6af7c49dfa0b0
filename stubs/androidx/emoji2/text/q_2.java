// Stand-in for the shrunk form builder: collects the form's names and values for FormRequestBody.
package androidx.emoji2.text;

import java.util.ArrayList;

public final class q_2 {
    public final ArrayList<String> b_2 = new ArrayList<>();
    public final ArrayList<String> c = new ArrayList<>();

    public void a(String name, String value) {
        b_2.add(name);
        c.add(value);
    }
}
