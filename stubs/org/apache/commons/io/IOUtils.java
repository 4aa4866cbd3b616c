// Stand-in for the IO helpers' class, not their real code.
package org.apache.commons.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and skips exact byte counts; a stream that ends early is an error.
 */
public final class IOUtils {

    private IOUtils() {

    }

    public static void skipFully(InputStream in, long toSkip) throws IOException {
        in.skipNBytes(toSkip);
    }

    public static byte[] toByteArray(InputStream in, int size) throws IOException {
        byte[] bytes = in.readNBytes(size);
        if (bytes.length < size) {
            throw new EOFException("Expected " + size + " bytes, read " + bytes.length);
        }
        return bytes;
    }

}
