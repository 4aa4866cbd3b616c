// Stand-in for the host framework's class, not its real code.
package org.apache.tika.io;

import java.io.ByteArrayInputStream;

/**
 * A stream that detectors can mark and reset to peek at its head.
 */
public class TikaInputStream extends ByteArrayInputStream {

    private TikaInputStream(byte[] bytes) {
        super(bytes);
    }

    public static TikaInputStream get(byte[] bytes) {
        return new TikaInputStream(bytes);
    }

}
