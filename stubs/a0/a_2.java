// Stand-in: a ByteArrayOutputStream whose buffer can be read without a copy.
package a0;

import java.io.ByteArrayOutputStream;

public final class a_2 extends ByteArrayOutputStream {
    public a_2(int size) {
        super(size);
    }

    /** The internal buffer; only its first size() bytes are data. */
    public byte[] h() {
        return buf;
    }
}
