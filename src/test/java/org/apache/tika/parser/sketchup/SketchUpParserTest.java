/*
 * Builds SketchUp files with TestFiles.skp and checks that SketchUpParser finds the preview image
 * and hands its exact bytes to the extractor. The image may sit in a CDib class record after
 * padding, or in a zip archive after the header. It also checks that a non-PNG record or a
 * non-SketchUp file is rejected, and that a file without a record gives no thumbnail.
 */
package org.apache.tika.parser.sketchup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.tika.TestFiles;
import org.apache.tika.TestFiles.Parsed;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.HttpHeaders;
import org.junit.jupiter.api.Test;

class SketchUpParserTest {

    /**
     * A CDib class record: the new-class tag, the schema, the name, then the schema number, the
     * length and the bytes.
     */
    private static byte[] cdib(byte[] bytes) {
        // The 10-byte tag and name plus two little-endian ints make the 18 bytes ahead of the
        // image; the name length is the 4, 0 pair before "CDib".
        return ByteBuffer.allocate(18 + bytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {(byte) 0xFF, (byte) 0xFF, 1, 0, 4, 0, 'C', 'D', 'i', 'b'})
                .putInt(1).putInt(bytes.length).put(bytes).array();
    }

    private static Parsed parse(byte[] file) throws Exception {
        return Parsed.parse(new SketchUpParser(), file);
    }

    @Test
    void handsTheCdibPreviewToTheExtractor() throws Exception {
        byte[] png = TestFiles.png(0xFF0000);
        Parsed parsed = parse(TestFiles.skp(new byte[16], cdib(png), new byte[16]));
        assertArrayEquals(png, parsed.thumbnail);
        assertEquals("application/vnd.sketchup.skp",
                parsed.metadata.get(HttpHeaders.CONTENT_TYPE));
    }

    @Test
    void readsTheZipAfterTheHeader() throws Exception {
        byte[] model = TestFiles.png(0x00FF00);
        byte[] view = TestFiles.png(0x0000FF);
        // With both entries present, the model thumbnail, listed first, is what comes out; in the
        // second file it is absent and the preview thumbnail is used.
        assertArrayEquals(model, parse(TestFiles.skp(new byte[8], TestFiles.zip(
                "meta/model_thumbnail.png", model, "meta/preview_thumbnail.png", view)))
                .thumbnail);
        assertArrayEquals(view, parse(TestFiles.skp(TestFiles.zip(
                "document.xml", new byte[4], "meta/preview_thumbnail.png", view))).thumbnail);
    }

    @Test
    void rejectsNonPngPreviewAndNonSketchUpFile() {
        // A CDib record whose bytes begin with GIF8 instead of a PNG is rejected, as is a file of
        // 64 zero bytes with no SketchUp header.
        assertThrows(TikaException.class,
                () -> parse(TestFiles.skp(cdib(new byte[] {'G', 'I', 'F', '8'}))));
        assertThrows(TikaException.class, () -> parse(new byte[64]));
    }

    @Test
    void noCdibRecordGivesNoThumbnail() throws Exception {
        Parsed parsed = parse(TestFiles.skp(new byte[64]));
        assertNull(parsed.embedded);
        assertEquals("[]", parsed.events.toString());
    }

}
