// Stand-in: an HTTP response of HttpServer (status, Content-Type, and a body of a known length).
package server;

import java.io.InputStream;

public final class Response {
    public final Status status;
    public final String mimeType;
    public final InputStream data;
    public final long length;

    public Response(Status status, String mimeType, InputStream data, long length) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.length = length;
    }
}
