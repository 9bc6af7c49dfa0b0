// Stand-in: a parsed Content-Type header, e.g. "multipart/form-data; boundary=xyz" or
// "application/json; charset=utf-8".
package server;

public final class ContentType {
    /** The mime type, or null when there is no header. */
    public final String mimeType;
    /** The charset parameter, or null. */
    public final String charset;
    /** The multipart boundary, or null. */
    public final String boundary;

    public ContentType(String header) {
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
        this.mimeType = mime;
        this.charset = charset;
        this.boundary = boundary;
    }

    /** The charset name; "UTF-8" when the header names none. */
    public String encoding() {
        return charset != null ? charset : "UTF-8";
    }
}
