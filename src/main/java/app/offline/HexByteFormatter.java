/*
 * Function object that turns a number into its low byte written as two lowercase hex digits. Both
 * modes, and so both shared instances, give the same output.
 */
package app.offline;

import java.util.Arrays;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class HexByteFormatter extends Lambda implements Function1 {

    public static final HexByteFormatter hexByteFormatter = new HexByteFormatter(0);
    public static final HexByteFormatter hexByteFormatterCopy = new HexByteFormatter(1);
    public final int mode;

    public HexByteFormatter(int mode) {
        super(1);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (mode) {
            case 0:
                // Formatting a Byte with %02x prints it as unsigned, so -1 gives "ff" and 10 gives
                // "0a". Values above 255 keep only the low 8 bits, so 256 gives "00".
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
            default:
                return String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(((Number) obj).byteValue())}, 1));
        }
    }
}
