/*
 * Pulls the PNG thumbnail out of a SketchUp file. readThumbnail reads up to 64 KiB of head into
 * memory and checks the two length-prefixed UTF-16 header strings through afterHeader. It then
 * looks for a ZIP local header just after them. When one is found, fromZip reads the archive and
 * prefers the model thumbnail over the preview thumbnail. Otherwise the first CDib class record in
 * the head supplies a length-prefixed PNG. rest stitches the unread part of the head back in front
 * of the live stream, so reads can run past 64 KiB. The PNG is handed to the embedded document
 * extractor as the only output.
 */
package org.apache.tika.parser.sketchup;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tika.annotation.TikaComponent;
import org.apache.tika.exception.TikaException;
import org.apache.tika.exception.TikaMemoryLimitException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
import org.apache.tika.io.EndianUtils;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.EmbeddedContentHandler;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Extracts the thumbnail from a SketchUp file.
 * <p>
 * Some files carry the PNG thumbnail in a CDib record, others in a ZIP inside the file.
 * Only the thumbnail is extracted.
 */
@TikaComponent
public class SketchUpParser implements Parser {

    private static final long serialVersionUID = 1L;

    private static final MediaType SKETCHUP =
            MediaType.application("vnd.sketchup.skp");

    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.singleton(SKETCHUP);

    /**
     * 28 bytes, matched against the first header string.
     */
    private static final byte[] MAGIC = utf16("SketchUp Model");
    private static final byte[] CDIB = {0x04, 0x00, 'C', 'D', 'i', 'b'};
    private static final int CLASS_TAG_AND_SCHEMA = 4;

    private static final byte[] ZIP = {'P', 'K', 0x03, 0x04};
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
    private static final String MODEL_THUMBNAIL = "meta/model_thumbnail.png";
    private static final String VIEW_THUMBNAIL = "meta/preview_thumbnail.png";

    /**
     * All marker searches are confined to this head, so a CDib record that starts later is not
     * found.
     */
    static final int MAX_HEAD_LENGTH = 64 * 1024;
    /**
     * A ZIP local header must lie entirely within these 64 bytes after the header strings.
     */
    private static final int MAX_ZIP_OFFSET = 64;
    private static final int MAX_ZIP_ENTRIES = 8;
    static final int MAX_THUMBNAIL_LENGTH = 16 * 1024 * 1024;
    /**
     * An entry other than a thumbnail that grows past this stops the ZIP scan.
     */
    static final int MAX_SKIPPED_ENTRY_LENGTH = 1024 * 1024;

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        metadata.set(HttpHeaders.CONTENT_TYPE, SKETCHUP.toString());
        byte[] png = readThumbnail(tis);
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        xhtml.startDocument();
        try {
            if (png != null) {
                emitThumbnail(png, xhtml, context);
            }
        } finally {
            xhtml.endDocument();
        }
    }

    /**
     * @return the preview as a PNG, or {@code null} when there is none
     */
    static byte[] readThumbnail(InputStream in) throws IOException, TikaException {
        // A file shorter than this gives a shorter head, which afterHeader and the searches
        // handle.
        byte[] head = in.readNBytes(MAX_HEAD_LENGTH);
        int afterVersion = afterHeader(head);
        // indexOf returns -1 when the window runs past the head, so a short file falls through to
        // the CDib search.
        int zip = indexOf(head, ZIP, afterVersion, afterVersion + MAX_ZIP_OFFSET);
        if (zip >= 0) {
            return fromZip(rest(head, zip, in));
        }

        // Find the first CDib class record whose tag is preceded by 0xFF 0xFF
        int cdib = -1;
        int at = indexOf(head, CDIB, afterVersion, head.length);
        while (at >= 0) {
            // Four bytes before the CDib name there must be 0xFF 0xFF. The offset must also stay
            // after the header strings, so bytes in the header are never matched.
            if (at - CLASS_TAG_AND_SCHEMA >= afterVersion &&
                    (head[at - CLASS_TAG_AND_SCHEMA] & 0xff) == 0xFF &&
                    (head[at - CLASS_TAG_AND_SCHEMA + 1] & 0xff) == 0xFF) {
                cdib = at;
                break;
            }
            at = indexOf(head, CDIB, at + 1, head.length);
        }
        if (cdib < 0) {
            return null;
        }

        // rest continues from the head into the live stream, so the schema, length and PNG may lie
        // beyond 64 KiB.
        InputStream record = rest(head, cdib + CDIB.length, in);
        EndianUtils.readIntLE(record); // The schema number
        // Read as unsigned, so a high-bit length is caught by the limit below instead of becoming
        // negative.
        long length = Integer.toUnsignedLong(EndianUtils.readIntLE(record));
        if (length > MAX_THUMBNAIL_LENGTH) {
            throw new TikaMemoryLimitException(length, MAX_THUMBNAIL_LENGTH);
        }
        // The cast is safe because the length is at most 16 MiB. A short read means the stream
        // ended early.
        byte[] png = record.readNBytes((int) length);
        if (png.length < length) {
            throw new TikaException("Preview of " + length + " bytes, " + png.length +
                    " there");
        }
        return png(png);
    }

    /**
     * Skips the two length-prefixed UTF-16 header strings, checking that the first is the
     * SketchUp magic.
     */
    private static int afterHeader(byte[] head) throws TikaException {
        // Each string starts with 0xFF 0xFE 0xFF followed by a one-byte count of UTF-16 units.
        int at = 0;
        for (int i = 0; i < 2; i++) {
            if (head.length < at + 4 || (head[at] & 0xff) != 0xFF ||
                    (head[at + 1] & 0xff) != 0xFE || (head[at + 2] & 0xff) != 0xFF) {
                throw new TikaException("Not a SketchUp file");
            }
            // For example, a count of 14 gives end = at + 4 + 28.
            int end = at + 4 + 2 * (head[at + 3] & 0xff);
            // A range compare against all of MAGIC only succeeds if the count is exactly 14 units.
            // The second string is only skipped, not checked.
            if (i == 0 && (head.length < end || !Arrays.equals(head, at + 4, end,
                    MAGIC, 0, MAGIC.length))) {
                throw new TikaException("Not a SketchUp file");
            }
            at = end;
        }
        // The second string may claim to run past the head, so the offset is clamped to the head
        // length.
        return Math.min(at, head.length);
    }

    private static byte[] fromZip(InputStream in) throws IOException, TikaException {
        byte[] view = null;
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        // At most eight entries are examined. A model thumbnail returns at once, while a preview
        // thumbnail is kept in case the model one follows.
        for (int i = 0; i < MAX_ZIP_ENTRIES && (entry = zip.getNextEntry()) != null; i++) {
            if (MODEL_THUMBNAIL.equals(entry.getName())) {
                return png(bounded(zip));
            }
            if (VIEW_THUMBNAIL.equals(entry.getName())) {
                view = bounded(zip);
            } else if (zip.readNBytes(MAX_SKIPPED_ENTRY_LENGTH + 1).length >
                    MAX_SKIPPED_ENTRY_LENGTH) {
                break;
            }
        }
        return view == null ? null : png(view);
    }

    private static byte[] bounded(InputStream in) throws IOException, TikaException {
        // Reading limit + 1 bytes detects an oversized thumbnail, so exactly 16 MiB is still
        // accepted. The size reported is the capped count read, not the true size.
        byte[] bytes = in.readNBytes(MAX_THUMBNAIL_LENGTH + 1);
        if (bytes.length > MAX_THUMBNAIL_LENGTH) {
            throw new TikaMemoryLimitException(bytes.length, MAX_THUMBNAIL_LENGTH);
        }
        return bytes;
    }

    private static byte[] png(byte[] bytes) throws TikaException {
        // Only the four signature bytes are checked, and the same array is returned.
        if (bytes.length >= PNG.length && Arrays.equals(bytes, 0, PNG.length, PNG, 0,
                PNG.length)) {
            return bytes;
        }
        throw new TikaException("The preview is not a PNG");
    }

    private static InputStream rest(byte[] head, int from, InputStream in) {
        // The max guards against a negative count when from lies past the head's end.
        return new SequenceInputStream(
                new ByteArrayInputStream(head, from, Math.max(0, head.length - from)), in);
    }

    private static void emitThumbnail(byte[] png, XHTMLContentHandler xhtml,
                                      ParseContext context)
            throws IOException, SAXException {
        EmbeddedDocumentExtractor extractor =
                EmbeddedDocumentUtil.getEmbeddedDocumentExtractor(context);
        Metadata thumbnail = new Metadata();
        thumbnail.set(TikaCoreProperties.RESOURCE_NAME_KEY, "thumbnail.png");
        thumbnail.set(HttpHeaders.CONTENT_TYPE, "image/png");
        thumbnail.set(TikaCoreProperties.EMBEDDED_RESOURCE_TYPE,
                TikaCoreProperties.EmbeddedResourceType.THUMBNAIL.toString());
        if (!extractor.shouldParseEmbedded(thumbnail, context)) {
            return;
        }
        try (TikaInputStream image = TikaInputStream.get(png)) {
            extractor.parseEmbedded(image, new EmbeddedContentHandler(xhtml), thumbnail,
                    context, true);
        }
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from, int to) {
        // The needle must fit entirely before to and before the end of the array. A negative from
        // is raised to 0.
        int end = Math.min(to, haystack.length) - needle.length;
        for (int i = Math.max(0, from); i <= end; i++) {
            if (Arrays.equals(haystack, i, i + needle.length, needle, 0, needle.length)) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] utf16(String s) {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

}
