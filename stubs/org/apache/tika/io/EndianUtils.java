// Stand-in for the host framework's class, not its real code.
package org.apache.tika.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.io.IOUtils;

/**
 * Reads little- and big-endian numbers; a stream that ends early is an error.
 */
public final class EndianUtils {

    private EndianUtils() {

    }

    public static int readIntLE(InputStream in) throws IOException {
        return read(in, 4, ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static int readIntBE(InputStream in) throws IOException {
        return read(in, 4, ByteOrder.BIG_ENDIAN).getInt();
    }

    public static long readLongLE(InputStream in) throws IOException {
        return read(in, 8, ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static long readLongBE(InputStream in) throws IOException {
        return read(in, 8, ByteOrder.BIG_ENDIAN).getLong();
    }

    private static ByteBuffer read(InputStream in, int length, ByteOrder order)
            throws IOException {
        return ByteBuffer.wrap(IOUtils.toByteArray(in, length)).order(order);
    }

}
