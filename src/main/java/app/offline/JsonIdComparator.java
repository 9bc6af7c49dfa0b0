/*
 * Orders JSON objects by their "id" string in plain lexicographic order, so "10" sorts before "9".
 */
package app.offline;

import java.util.Comparator;

import org.json.JSONObject;

/** Ordena pendientes por su id de texto. */
public final class JsonIdComparator implements Comparator {
    @Override  // java.util.Comparator
    public final int compare(Object o1, Object o2) {
        String id1 = ((JSONObject) o1).optString("id");
        String id2 = ((JSONObject) o2).optString("id");
        // A missing id reads as empty text and so sorts first.
        return id1 == id2 ? 0 : id1 == null ? -1 : id2 == null ? 1 : id1.compareTo(id2);
    }
}
