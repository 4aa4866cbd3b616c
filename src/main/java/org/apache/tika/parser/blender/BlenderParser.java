/*
 * Pulls the thumbnail out of a Blender file, gzip- or zstd-compressed or not. parse shields the
 * caller's stream from being closed, lets BlendCompression pick the decompressor, and calls
 * readThumbnail. readThumbnail validates the file header, then walks the file blocks until a TEST
 * block, ENDB, the block limit or the skip budget. A TEST block goes to png, which turns its RGBA
 * pixels into PNG bytes. emitThumbnail then hands those bytes to the embedded document extractor,
 * so the XHTML output holds only the embedded thumbnail.
 */
package org.apache.tika.parser.blender;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.CloseShieldInputStream;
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
 * Extracts the thumbnail from a Blender file.
 * <p>
 * A Blender file is made of file blocks with four-byte codes, and one of them carries
 * the thumbnail as RGBA pixel data. Only the thumbnail is extracted, the blocks are not
 * parsed any deeper.
 */
@TikaComponent
public class BlenderParser implements Parser {

    private static final long serialVersionUID = 1L;

    private static final MediaType BLENDER = MediaType.application("x-blender");

    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.singleton(BLENDER);

    private static final String MAGIC = "BLENDER";

    /**
     * The most file blocks read while looking for the thumbnail.
     */
    static final int MAX_BLOCKS = 16;
    /**
     * Caps each side, so a decoded thumbnail holds at most 1024 × 1024 × 4 = 4 MiB of RGBA.
     */
    static final int MAX_THUMBNAIL_SIDE = 1024;
    /**
     * Budget for the summed lengths of blocks passed over before a TEST block. It is checked
     * before each skip, so no more than 1 MiB is ever skipped.
     */
    static final long MAX_SKIPPED_BYTES = 1024 * 1024;

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                      ParseContext context) throws IOException, SAXException, TikaException {
        metadata.set(HttpHeaders.CONTENT_TYPE, BLENDER.toString());
        byte[] thumbnail;
        // The decompressing streams close the wrapped one
        try (InputStream in = BlendCompression.open(CloseShieldInputStream.wrap(tis))) {
            // open gives null only for a zstd frame when zstd-jni cannot be loaded, and this is
            // reported as an error rather than as an empty result.
            if (in == null) {
                throw new TikaException("The file is zstd-compressed, and zstd-jni is not " +
                        "on the classpath");
            }
            thumbnail = readThumbnail(in);
        }
        XHTMLContentHandler xhtml = new XHTMLContentHandler(handler, metadata, context);
        xhtml.startDocument();
        // endDocument runs in finally so the output document is closed even when extracting the
        // thumbnail fails.
        try {
            if (thumbnail != null) {
                emitThumbnail(thumbnail, xhtml, context);
            }
        } finally {
            xhtml.endDocument();
        }
    }

    /**
     * @return the thumbnail as a PNG, or {@code null} when there is none
     */
    static byte[] readThumbnail(InputStream in) throws IOException, TikaException {
        String magic = ascii(in, MAGIC.length());
        if (!MAGIC.equals(magic)) {
            throw new TikaException("Not a Blender file");
        }
        // readByte throws at end of stream rather than returning -1, which would otherwise be cast
        // to a bogus char.
        char next = (char) readByte(in);
        int pointerSize;
        boolean littleEndian;
        boolean largeBlocks;
        // This older header is 12 bytes: the magic, the pointer-size char, the byte-order char and
        // three version bytes. Block lengths are 32-bit here.
        if (next == '_' || next == '-') {
            pointerSize = next == '_' ? 4 : 8;
            littleEndian = byteOrder(readByte(in));
            // The version part
            IOUtils.skipFully(in, 3);
            largeBlocks = false;
        } else {
            // A two-digit length of the header, and 64-bit block lengths
            String digits = next + ascii(in, 1);
            // A header length below 13 is refused, because rest must reach index 3 for the
            // byte-order char. For example, digits "17" leave 17 − 7 − 2 = 8 bytes for rest.
            if (!digits.matches("[0-9]{2}") ||
                    Integer.parseInt(digits) < MAGIC.length() + 6) {
                throw new TikaException("Bad Blender file header length: " + digits);
            }
            String rest = ascii(in,
                    Integer.parseInt(digits) - MAGIC.length() - 2);
            if (!rest.startsWith("-01")) {
                throw new TikaException("Unsupported Blender file format version: " + rest);
            }
            // The char after "-01" selects the byte order, 'v' meaning little-endian.
            littleEndian = byteOrder(rest.charAt(3));
            pointerSize = 8;
            largeBlocks = true;
        }

        long skipped = 0;
        // Each pass reads exactly one block header. Stopping after MAX_BLOCKS means a thumbnail
        // past the sixteenth block is never found, and the result is null.
        for (int i = 0; i < MAX_BLOCKS; i++) {
            String code = ascii(in, 4);
            final long length;
            // This block header is 32 bytes: the code, 12 skipped bytes, an 8-byte length and 8
            // more skipped bytes.
            if (largeBlocks) {
                IOUtils.skipFully(in, 12);
                length = littleEndian ? EndianUtils.readLongLE(in) :
                        EndianUtils.readLongBE(in);
                // The rest of the block header
                IOUtils.skipFully(in, 8);
            } else {
                // The 32-bit length is read as unsigned, so it is never negative. The header is 20
                // bytes with 4-byte pointers and 24 bytes with 8-byte pointers.
                length = Integer.toUnsignedLong(readInt(in, littleEndian));
                // The old memory address, the SDNAnr and the count
                IOUtils.skipFully(in, pointerSize + 4 + 4);
            }
            // Only the signed 64-bit length can be negative, and skipFully would refuse it.
            if (length < 0) {
                throw new TikaException("Bad block length " + length + " for " + code);
            }
            if ("TEST".equals(code)) {
                return png(in, length, littleEndian);
            }
            if ("ENDB".equals(code)) {
                return null;
            }
            skipped += length;
            // For example, two blocks of 600 KiB pass the first check, but the second brings the
            // total to 1200 KiB, so null is returned without skipping it.
            if (skipped > MAX_SKIPPED_BYTES) {
                return null;
            }
            IOUtils.skipFully(in, length);
        }
        return null;
    }

    /**
     * A TEST block of width and height, followed by that many bottom-up RGBA pixels
     */
    private static byte[] png(InputStream in, long length, boolean littleEndian)
            throws IOException, TikaException {
        int width = readInt(in, littleEndian);
        int height = readInt(in, littleEndian);
        // The 8 bytes are the width and height just read. 4L keeps the product in long arithmetic,
        // so huge sides cannot overflow past the length check.
        if (width <= 0 || height <= 0 || 8 + 4L * width * height > length) {
            throw new TikaException("Bad preview size " + width + "x" + height +
                    " in a " + length + "-byte block");
        }
        // This runs after the length check, so it only fires for sizes the block actually claims
        // to hold. For example, 2000 × 10 reports 80000 bytes against 4194304.
        if (width > MAX_THUMBNAIL_SIDE || height > MAX_THUMBNAIL_SIDE) {
            throw new TikaMemoryLimitException(4L * width * height,
                    4L * MAX_THUMBNAIL_SIDE * MAX_THUMBNAIL_SIDE);
        }
        // The product fits an int because each side is at most 1024. Reading exactly that many
        // bytes fails on a truncated block, and any bytes after the pixels are left unread.
        byte[] rgba = IOUtils.toByteArray(in, 4 * width * height);
        BufferedImage image =
                new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            // The rows are stored bottom-up, so image row 0 comes from the last stored row. With
            // height 3, y = 0 reads the row at offset 2 × width × 4.
            int row = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++) {
                int p = row + 4 * x;
                // Each source pixel is R, G, B, A, and it is packed into the ARGB int that setRGB
                // expects.
                image.setRGB(x, y, ((rgba[p + 3] & 0xff) << 24) |
                        ((rgba[p] & 0xff) << 16) |
                        ((rgba[p + 1] & 0xff) << 8) |
                        (rgba[p + 2] & 0xff));
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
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
        // The extractor may decline, for example through the context configuration; then the
        // document stays empty.
        if (!extractor.shouldParseEmbedded(thumbnail, context)) {
            return;
        }
        try (TikaInputStream image = TikaInputStream.get(png)) {
            // EmbeddedContentHandler keeps the thumbnail parse from starting or ending the outer
            // document. The final true asks the extractor to write HTML markup for the embedded
            // item.
            extractor.parseEmbedded(image, new EmbeddedContentHandler(xhtml), thumbnail,
                    context, true);
        }
    }

    /**
     * Returns true for little-endian. Any other char makes the header invalid.
     */
    private static boolean byteOrder(int b) throws TikaException {
        if (b == 'v') {
            return true;
        }
        if (b == 'V') {
            return false;
        }
        throw new TikaException("Bad byte order mark " + b);
    }

    private static int readInt(InputStream in, boolean littleEndian)
            throws IOException, TikaException {
        return littleEndian ? EndianUtils.readIntLE(in) : EndianUtils.readIntBE(in);
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static String ascii(InputStream in, int length) throws IOException {
        return new String(IOUtils.toByteArray(in, length), StandardCharsets.US_ASCII);
    }

}
