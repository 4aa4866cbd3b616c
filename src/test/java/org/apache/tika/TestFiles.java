/*
 * Builds test inputs in memory, byte for byte, and runs parsers over them the way the example
 * does. Blend appends a header and then blocks, laying out each block head in the pointer size and
 * byte order that the header string chose. gzip, zstd, png, skp and zip produce or wrap the other
 * inputs. Parsed.parse puts a fresh Parsed into the context as the embedded-document extractor, so
 * the parser's callbacks land in its fields: document start and end in events, and the embedded
 * metadata and bytes in embedded and thumbnail.
 */
package org.apache.tika;

import com.github.luben.zstd.Zstd;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds the files that the tests parse, and parses them as the example does.
 */
public final class TestFiles {

    private TestFiles() {

    }

    /**
     * A Blender file: the header, then each block in the form and byte order the header names.
     */
    public static final class Blend {

        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final char pointers;
        private final ByteOrder order;

        public Blend(String header) {
            out.writeBytes(header.getBytes(StandardCharsets.US_ASCII));
            // '_' or '-' in the old header, the first digit of the length in the large one
            pointers = header.charAt(7);
            // In the large header two digits and a dash come before the order mark, so
            // "BLENDER17-01v0500" has 'v' at index 12 and "BLENDER_v300" has it at index 8; 'v'
            // means little-endian, any other mark big-endian.
            char mark = header.charAt(Character.isDigit(pointers) ? 12 : 8);
            order = mark == 'v' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
        }

        /**
         * Adds a block whose body is the ints, then the bytes.
         */
        public Blend block(String code, byte[] bytes, int... ints) {
            // For block("TEST", RGBA, 2, 2) the body is 4 * 2 + 16 = 24 bytes, the ints first and
            // in the file's byte order.
            ByteBuffer body = ByteBuffer.allocate(4 * ints.length + bytes.length).order(order);
            for (int i : ints) {
                body.putInt(i);
            }
            body.put(bytes);
            boolean large = Character.isDigit(pointers);
            // Heads are 20 bytes with '_', 24 with '-' and 32 in the large form. In the old forms
            // the length follows the code at offset 4, so codes must be four characters. In the
            // large form it sits at offset 16, after a zero int and a zero long.
            ByteBuffer head = ByteBuffer.allocate(large ? 32 : pointers == '_' ? 20 : 24)
                    .order(order).put(code.getBytes(StandardCharsets.US_ASCII));
            // The address, SDNAnr and count stay zero.
            if (large) {
                head.putInt(0).putLong(0).putLong(body.capacity());
            } else {
                head.putInt(body.capacity());
            }
            out.writeBytes(head.array());
            out.writeBytes(body.array());
            // Returning this lets blocks chain; bytes() copies whatever has been written so far.
            return this;
        }

        public byte[] bytes() {
            return out.toByteArray();
        }

    }

    public static byte[] gzip(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(bytes);
        }
        return out.toByteArray();
    }

    public static byte[] zstd(byte[] bytes) {
        return Zstd.compress(bytes);
    }

    /**
     * A one-pixel PNG of the colour.
     */
    public static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // The image has no alpha channel, so only the low 24 bits of rgb count.
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The SketchUp header strings, then the body.
     */
    public static byte[] skp(byte[]... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String s : new String[] {"SketchUp Model", "{21.0.339}"}) {
            // Each string gets FF FE FF and its length in UTF-16 units as one byte, 14 for
            // "SketchUp Model", and is then written as UTF-16LE, two bytes per character.
            out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0xFF,
                    (byte) s.length()});
            out.writeBytes(s.getBytes(StandardCharsets.UTF_16LE));
        }
        for (byte[] part : body) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    public static byte[] zip(String name, byte[] bytes, String other, byte[] otherBytes)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(bytes);
            zip.putNextEntry(new ZipEntry(other));
            zip.write(otherBytes);
        }
        return out.toByteArray();
    }

    /**
     * What a parse left: the metadata, the document start and end, and the embedded document,
     * if any.
     */
    public static final class Parsed implements EmbeddedDocumentExtractor {

        public final Metadata metadata = new Metadata();
        /**
         * Only document start and end are recorded, as '[' and ']'; a parse that starts and ends
         * the document once leaves "[]".
         */
        public final StringBuilder events = new StringBuilder();
        /**
         * These stay null until the parser hands over an embedded document; a later one replaces
         * an earlier one.
         */
        public Metadata embedded;
        public byte[] thumbnail;

        public static Parsed parse(Parser parser, byte[] file) throws Exception {
            Parsed parsed = new Parsed();
            ParseContext context = new ParseContext();
            context.set(EmbeddedDocumentExtractor.class, parsed);
            parser.parse(TikaInputStream.get(file), parsed.recorder(), parsed.metadata,
                    context);
            return parsed;
        }

        private ContentHandler recorder() {
            return new DefaultHandler() {

                @Override
                public void startDocument() {
                    events.append('[');
                }

                @Override
                public void endDocument() {
                    events.append(']');
                }

            };
        }

        @Override
        public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
            return true;
        }

        @Override
        public void parseEmbedded(TikaInputStream tis, ContentHandler handler,
                                  Metadata metadata, ParseContext context, boolean outputHtml)
                throws IOException {
            embedded = metadata;
            thumbnail = tis.readAllBytes();
        }

    }

}
