/*
 * Builds small Blender files with TestFiles.Blend and checks what BlenderParser does with them.
 * The preview block reaches the extractor as thumbnail.png and decodes to the stored pixels, and
 * every header form and compression gives the same image. An ENDB block ends the search, and bad
 * headers or oversized previews raise TikaException.
 */
package org.apache.tika.parser.blender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.apache.tika.TestFiles;
import org.apache.tika.TestFiles.Parsed;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.TikaMemoryLimitException;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.TikaCoreProperties;
import org.junit.jupiter.api.Test;

class BlenderParserTest {

    /**
     * Two rows of two RGBA pixels, the bottom row first.
     */
    private static final byte[] RGBA = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    private static byte[] withPreview(String header) {
        // The preview block carries width 2 and height 2 as ints, then the 16 RGBA bytes, between
        // a REND block and the closing ENDB.
        return new TestFiles.Blend(header).block("REND", new byte[8]).block("TEST", RGBA, 2, 2)
                .block("ENDB", new byte[0]).bytes();
    }

    private static Parsed parse(byte[] file) throws Exception {
        return Parsed.parse(new BlenderParser(), file);
    }

    private static void assertPreview(Parsed parsed) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(parsed.thumbnail));
        // The top left pixel is the first of the second stored row, as ARGB.
        assertEquals(0x0C090A0B, image.getRGB(0, 0));
        // The bottom right pixel is the second of the first stored row: bytes 5, 6, 7, 8 as RGBA
        // give alpha 0x08, then 05, 06, 07.
        assertEquals(0x08050607, image.getRGB(1, 1));
    }

    @Test
    void handsThePreviewToTheExtractor() throws Exception {
        Parsed parsed = parse(withPreview("BLENDER-v300"));
        assertEquals("thumbnail.png", parsed.embedded.get(TikaCoreProperties.RESOURCE_NAME_KEY));
        assertPreview(parsed);
        assertEquals("application/x-blender", parsed.metadata.get(HttpHeaders.CONTENT_TYPE));
        assertEquals("[]", parsed.events.toString());
    }

    @Test
    void readsEveryHeaderFormAndCompression() throws Exception {
        for (String header : new String[] {"BLENDER_v300", "BLENDER-V300", "BLENDER17-01v0500",
                "BLENDER17-01V0500"}) {
            assertPreview(parse(withPreview(header)));
        }
        assertPreview(parse(TestFiles.gzip(withPreview("BLENDER_V300"))));
        assertPreview(parse(TestFiles.zstd(withPreview("BLENDER_V300"))));
    }

    @Test
    void noPreviewBeforeTheEndGivesAnEmptyDocument() throws Exception {
        // The preview sits after ENDB, so the parser never reaches it, yet the document is still
        // started and ended.
        Parsed parsed = parse(new TestFiles.Blend("BLENDER-v300").block("ENDB", new byte[0])
                .block("TEST", RGBA, 2, 2).bytes());
        assertNull(parsed.embedded);
        assertEquals("[]", parsed.events.toString());
    }

    @Test
    void rejectsBadHeaders() {
        // Each departs from the accepted forms: a wrong magic, a large form with other digits, or
        // an order mark other than v or V.
        for (String header : new String[] {"BLENDEX-v300", "BLENDER12-01v0", "BLENDER17-02v0500",
                "BLENDER_x300"}) {
            assertThrows(TikaException.class, () -> parse(withPreview(header)), header);
        }
    }

    @Test
    void rejectsPreviewsTooLargeForTheBlockOrTheLimit() {
        // Width 2 and height 3 call for 2 * 3 * 4 = 24 bytes, but only 16 follow in the block.
        byte[] overBlock = new TestFiles.Blend("BLENDER-v300").block("TEST", RGBA, 2, 3).bytes();
        assertThrows(TikaException.class, () -> parse(overBlock));
        // Here the block does hold all 4 * 1025 bytes, so the rejection comes from a width of 1025
        // exceeding the parser's limit, as a memory-limit error.
        byte[] overSide = new TestFiles.Blend("BLENDER-v300")
                .block("TEST", new byte[4 * 1025], 1025, 1).bytes();
        assertThrows(TikaMemoryLimitException.class, () -> parse(overSide));
    }

}
