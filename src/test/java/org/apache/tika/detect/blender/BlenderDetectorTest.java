/*
 * Checks that BlenderDetector names a zstd-compressed Blender file application/x-blender and
 * leaves the stream at its start. It also checks that the detector answers octet-stream for zstd
 * data that is not Blender, for an uncompressed Blender file and for a three-byte input.
 */
package org.apache.tika.detect.blender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.apache.tika.TestFiles;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.junit.jupiter.api.Test;

class BlenderDetectorTest {

    private static final byte[] BLEND =
            new TestFiles.Blend("BLENDER_v300").block("ENDB", new byte[0]).bytes();

    private static MediaType detect(TikaInputStream tis) throws IOException {
        return new BlenderDetector().detect(tis, new Metadata(), new ParseContext());
    }

    @Test
    void detectsZstdBlenderFileAndRewinds() throws IOException {
        byte[] file = TestFiles.zstd(BLEND);
        TikaInputStream tis = TikaInputStream.get(file);
        assertEquals("application/x-blender", detect(tis).toString());
        // Reading the stream after detection still yields every byte, which shows the detector
        // reset it to the start.
        assertArrayEquals(file, tis.readAllBytes());
    }

    @Test
    void otherBytesAreOctetStream() throws IOException {
        byte[] other = TestFiles.zstd("Not a Blender file".getBytes("US-ASCII"));
        for (byte[] file : new byte[][] {other, BLEND, {0x28, (byte) 0xB5, 0x2F}}) {
            assertEquals(MediaType.OCTET_STREAM, detect(TikaInputStream.get(file)));
        }
    }

}
