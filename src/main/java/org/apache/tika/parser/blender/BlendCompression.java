package org.apache.tika.parser.blender;

import com.github.luben.zstd.ZstdInputStream;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Blender may compress the whole file with gzip or zstd. The zstd-jni dependency is
 * optional, so this class must be the only zstd-jni entry point in this module: a class
 * referencing it anywhere else is unloadable when the library is not available.
 */
public final class BlendCompression {

    /**
     * Checked once, when the class is initialized.
     */
    private static final boolean ZSTD_AVAILABLE = zstdAvailable();

    private BlendCompression() {

    }

    /**
     * Opens a stream that decompresses gzip and zstd frames transparently and passes
     * anything else through.
     *
     * @param stream the byte stream; may be re-wrapped with buffering
     * @return the decompressing stream, {@code null} for a zstd frame when zstd-jni is not
     * on the classpath, and the mark-supporting stream when the bytes are not compressed
     */
    public static InputStream open(InputStream stream) throws IOException {
        // The header is peeked by mark and reset, so a stream without mark support is buffered
        // first.
        InputStream in = stream.markSupported() ? stream : new BufferedInputStream(stream);
        in.mark(4);
        byte[] head = in.readNBytes(4);
        // Rewind so the decompressor also sees the header bytes.
        in.reset();
        if (head.length >= 2 && (head[0] & 0xFF) == 0x1F && (head[1] & 0xFF) == 0x8B) {
            return new GZIPInputStream(in);
        }
        // All four bytes must be present. A stream of fewer bytes is passed through as is.
        if (head.length == 4 && (head[0] & 0xFF) == 0x28 && (head[1] & 0xFF) == 0xB5 &&
                (head[2] & 0xFF) == 0x2F && (head[3] & 0xFF) == 0xFD) {
            // Only this call touches Zstd, so zstd-jni loads only for a zstd frame, and only when
            // it was found.
            return ZSTD_AVAILABLE ? Zstd.open(in) : null;
        }
        return in;
    }

    /**
     * Holds the only reference to zstd-jni, so that it loads only on a match.
     */
    private static final class Zstd {

        static InputStream open(InputStream in) throws IOException {
            return new ZstdInputStream(in);
        }

    }

    private static boolean zstdAvailable() {
        try {
            Class.forName("com.github.luben.zstd.ZstdInputStream");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

}
