// Stand-in: an HTTP response of T.m_2 (status, Content-Type, and a body of a known length).
package T;

import java.io.InputStream;

public final class j_2 {
    public final i_2 status;
    public final String mimeType;
    public final InputStream data;
    public final long length;

    public j_2(i_2 status, String mimeType, InputStream data, long length) {
        this.status = status;
        this.mimeType = mimeType;
        this.data = data;
        this.length = length;
    }
}
