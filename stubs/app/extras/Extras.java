// Plain stand-in for the shrunk lifecycle ViewModel creation extras; not used by the app's own jobs.
package app.extras;

import java.util.LinkedHashMap;
import java.util.Map;

public class Extras {
    public final Map<Object, Object> map = new LinkedHashMap<>();

    public Extras() {
    }
}
