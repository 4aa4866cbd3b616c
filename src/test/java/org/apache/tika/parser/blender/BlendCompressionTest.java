/*
 * Checks that BlendCompression.open unwraps gzip and zstd input and passes uncompressed bytes
 * through, each case yielding the same Blender header.
 */
package org.apache.tika.parser.blender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.tika.TestFiles;
import org.junit.jupiter.api.Test;

class BlendCompressionTest {

    @Test
    void decompressesGzipAndZstdAndPassesPlainBytes() throws IOException {
        byte[] plain = "BLENDER-v300".getBytes(StandardCharsets.US_ASCII);
        for (byte[] file : new byte[][] {TestFiles.gzip(plain), TestFiles.zstd(plain), plain}) {
            // The third input is uncompressed and must come back byte for byte.
            try (InputStream in = BlendCompression.open(new ByteArrayInputStream(file))) {
                assertArrayEquals(plain, in.readAllBytes());
            }
        }
    }

}
