/*
 * Recognizes a Blender file only when it is zstd-compressed. detect first checks the four-byte
 * zstd frame magic at the head of the stream, then decompresses a bounded prefix in memory through
 * BlendCompression and compares the first decompressed bytes with BLENDER. Both reads are wrapped
 * in mark and reset, so the stream is back at its start afterwards. Any other head, an absent zstd
 * library or a decompression failure yields application/octet-stream.
 */
package org.apache.tika.detect.blender;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.detect.Detector;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.blender.BlendCompression;

/**
 * Recognizes a zstd-compressed Blender file by the {@code BLENDER} magic at the start of
 * its decompressed head.
 */
@TikaComponent
public class BlenderDetector implements Detector {

    private static final long serialVersionUID = 1L;

    static final MediaType BLENDER = MediaType.application("x-blender");

    private static final byte[] MAGIC = "BLENDER".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ZSTD = {0x28, (byte) 0xB5, 0x2F, (byte) 0xFD};

    /**
     * The most compressed bytes read to find the magic.
     */
    static final int MAX_PREFIX_LENGTH = 136 * 1024;

    @Override
    public MediaType detect(TikaInputStream tis, Metadata metadata, ParseContext parseContext)
            throws IOException {
        if (tis == null) {
            return MediaType.OCTET_STREAM;
        }
        // Reset runs in finally so the position is restored even when the read throws. A stream
        // shorter than four bytes gives a shorter array, which fails the comparison below.
        tis.mark(ZSTD.length);
        byte[] head;
        try {
            head = tis.readNBytes(ZSTD.length);
        } finally {
            tis.reset();
        }
        if (!Arrays.equals(head, ZSTD)) {
            return MediaType.OCTET_STREAM;
        }
        tis.mark(MAX_PREFIX_LENGTH);
        byte[] prefix;
        try {
            prefix = tis.readNBytes(MAX_PREFIX_LENGTH);
        } finally {
            tis.reset();
        }
        // Only the buffered prefix is decompressed, so input cut off before seven bytes of output
        // either throws or comes up short, and both end in octet-stream. open returns null when
        // zstd-jni is missing.
        try (InputStream in = BlendCompression.open(new ByteArrayInputStream(prefix))) {
            if (in != null && startsWithMagic(in.readNBytes(MAGIC.length))) {
                return BLENDER;
            }
        } catch (IOException e) {
            // Not decompressible; the head is not a Blender file
        }
        return MediaType.OCTET_STREAM;
    }

    private static boolean startsWithMagic(byte[] bytes) {
        return bytes.length >= MAGIC.length
                && Arrays.equals(bytes, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

}
