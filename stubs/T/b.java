// Stand-in: a parsed Content-Type header, e.g. "multipart/form-data; boundary=xyz" or
// "application/json; charset=utf-8".
package T;

public final class b {
    /** The mime type, or null when there is no header. */
    public final String b;
    /** The charset parameter, or null. */
    public final String c;
    /** The multipart boundary, or null. */
    public final String d;

    public b(String header) {
        String mime = null;
        String charset = null;
        String boundary = null;
        if (header != null && !header.trim().isEmpty()) {
            String[] parts = header.split(";");
            mime = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String key = parts[i].substring(0, eq).trim();
                String value = parts[i].substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (key.equalsIgnoreCase("charset")) {
                    charset = value;
                } else if (key.equalsIgnoreCase("boundary")) {
                    boundary = value;
                }
            }
        }
        this.b = mime;
        this.c = charset;
        this.d = boundary;
    }

    /** The charset name; "UTF-8" when the header names none. */
    public String a() {
        return c != null ? c : "UTF-8";
    }
}
