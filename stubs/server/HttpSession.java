// Stand-in: one HTTP request as HttpServer hands it to the handler, with the helpers LocalServer
// uses to read its body (form and multipart decoding, temp files).
package server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HttpSession {
    /** The temp files made for this request. */
    public final TempFileManager tempFileManager;
    /** The request body only: it ends after Content-Length bytes (at once when there is none). */
    public final BufferedInputStream inputStream;
    /** Read marks LocalServer looks at when there is no Content-Length; the body stream is bounded, so both stay 0. */
    public int headerEnd;
    public int bytesRead;
    /** Decoded path, without the query string. */
    public String uri;
    /** Method code from app.download.HttpMethods.parseMethod (1 GET, 2 PUT, 3 POST, ...). */
    public int method;
    /** Decoded query (and form) parameters. */
    public final Map<String, String> params = new HashMap<>();
    /** Request headers, names in lower case. */
    public final Map<String, String> headers = new HashMap<>();

    public HttpSession(File tempDir, BufferedInputStream body) {
        this.tempFileManager = new TempFileManager(tempDir);
        this.inputStream = body;
    }

    /**
     * Decodes a multipart/form-data body: plain fields go into params, a file part is saved to
     * a temp file whose path goes into files under the field name.
     */
    public void decodeMultipartFormData(ContentType contentType, ByteBuffer body, Map<String, String> params, Map<String, String> files)
            throws ResponseException, IOException {
        ByteBuffer all = body.duplicate();
        all.position(0);
        byte[] bytes = new byte[all.limit()];
        all.get(bytes);
        // ISO-8859-1 keeps one char per byte, so string offsets are byte offsets.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + contentType.boundary;

        int start = text.indexOf(delimiter);
        if (start < 0) {
            throw new ResponseException(Status.BAD_REQUEST, "BAD REQUEST: multipart body without its boundary.");
        }
        while (true) {
            int partStart = start + delimiter.length();
            if (text.startsWith("--", partStart)) {
                return; // closing delimiter
            }
            int headersEnd = text.indexOf("\r\n\r\n", partStart);
            int next = text.indexOf("\r\n" + delimiter, partStart);
            if (headersEnd < 0 || next < 0 || headersEnd > next) {
                throw new ResponseException(Status.BAD_REQUEST, "BAD REQUEST: malformed multipart part.");
            }
            String headers = text.substring(partStart, headersEnd);
            String name = dispositionValue(headers, "name");
            String fileName = dispositionValue(headers, "filename");
            int dataStart = headersEnd + 4;
            if (name != null) {
                if (fileName != null) {
                    files.put(name, saveTempFile(body, dataStart, next - dataStart));
                } else {
                    params.put(name, new String(bytes, dataStart, next - dataStart, contentType.encoding()));
                }
            }
            start = next + 2;
        }
    }

    /** A quoted value of the Content-Disposition header of a part, or null. */
    private static String dispositionValue(String headers, String key) {
        Matcher matcher = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Decodes application/x-www-form-urlencoded pairs ("a=1&b=x%20y") into params. */
    public static void decodeParams(String query, Map<String, String> params) {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key).trim(), decode(value));
        }
    }

    /** URL-decodes as UTF-8; text with a broken escape is kept as it came. */
    static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Saves buf[offset, offset + len) to a new temp file of this request and returns its path. */
    public String saveTempFile(ByteBuffer buf, int offset, int len) throws IOException {
        TempFile file = new TempFile(tempFileManager.dir);
        tempFileManager.files.add(file);
        ByteBuffer src = buf.duplicate();
        src.limit(offset + len);
        src.position(offset);
        try (FileOutputStream out = new FileOutputStream(file.file)) {
            FileChannel channel = out.getChannel();
            while (src.hasRemaining()) {
                channel.write(src);
            }
        }
        return file.file.getPath();
    }
}
