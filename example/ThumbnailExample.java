/*
 * Runs each command-line path through detection, parser choice and parsing, so that any thumbnail
 * the parser hands out is written as a file beside the input. For each path, main reads the whole
 * file into one TikaInputStream and asks the Blender detector for its type. When the detector
 * gives up, main falls back to byName, then picks the first listed parser that supports the type.
 * Each parse gets a fresh ParseContext holding a fresh Extractor. The parser calls that extractor
 * for each embedded document, and the extractor writes it out and sets found, which main reads
 * afterwards to report a file without a thumbnail.
 */
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.tika.detect.blender.BlenderDetector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedDocumentExtractor;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.HttpHeaders;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.blender.BlenderParser;
import org.apache.tika.parser.sketchup.SketchUpParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Does the host's part for the module: detects each file given, parses it with the parser
 * that supports its type, and writes the thumbnail beside it.
 */
public class ThumbnailExample {

    public static void main(String[] args) throws Exception {
        BlenderDetector detector = new BlenderDetector();
        List<Parser> parsers = List.of(new BlenderParser(), new SketchUpParser());
        for (String arg : args) {
            Path file = Path.of(arg);
            Metadata metadata = new Metadata();
            ParseContext context = new ParseContext();
            Extractor extractor = new Extractor(file);
            context.set(EmbeddedDocumentExtractor.class, extractor);
            // The same stream serves detection and parsing, so the parse relies on the detector
            // leaving the position at the start, as the detector test checks.
            try (TikaInputStream tis = TikaInputStream.get(Files.readAllBytes(file))) {
                MediaType type = detector.detect(tis, metadata, context);
                // The detector knows only zstd-compressed Blender files; a host would fall back
                // to the file name.
                if (MediaType.OCTET_STREAM.equals(type)) {
                    type = byName(file.getFileName().toString());
                }
                System.out.println(file + ": " + type);
                Parser parser = null;
                // Order decides ties: BlenderParser is tried before SketchUpParser, and the first
                // whose supported set holds the type wins.
                for (Parser candidate : parsers) {
                    if (candidate.getSupportedTypes(context).contains(type)) {
                        parser = candidate;
                        break;
                    }
                }
                if (parser == null) {
                    System.out.println("  no parser for " + type);
                    // Leaving the try block here still closes the stream before the next path.
                    continue;
                }
                parser.parse(tis, new DefaultHandler(), metadata, context);
                System.out.println("  Content-Type: " + metadata.get(HttpHeaders.CONTENT_TYPE));
                if (!extractor.found) {
                    System.out.println("  no thumbnail");
                }
            } catch (TikaException | IOException e) {
                System.out.println(file + ": " + e);
            }
        }
    }

    private static MediaType byName(String name) {
        // Suffixes match case-sensitively: "model.skp" gives application/vnd.sketchup.skp, while
        // "MODEL.SKP" stays octet-stream and then finds no parser.
        if (name.endsWith(".blend")) {
            return MediaType.application("x-blender");
        }
        if (name.endsWith(".skp")) {
            return MediaType.application("vnd.sketchup.skp");
        }
        return MediaType.OCTET_STREAM;
    }

    /**
     * Writes each embedded document beside the input file, named after both.
     */
    private static final class Extractor implements EmbeddedDocumentExtractor {

        private final Path file;
        private boolean found;

        Extractor(Path file) {
            this.file = file;
        }

        @Override
        public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
            return true;
        }

        @Override
        public void parseEmbedded(TikaInputStream tis, ContentHandler handler,
                                  Metadata metadata, ParseContext context, boolean outputHtml)
                throws IOException {
            // For cube.blend and a resource name of thumbnail.png this gives
            // cube.blend.thumbnail.png in the same directory, overwriting any file of that name.
            Path out = file.resolveSibling(file.getFileName() + "."
                    + metadata.get(TikaCoreProperties.RESOURCE_NAME_KEY));
            Files.write(out, tis.readAllBytes());
            found = true;
            System.out.println("  wrote " + out);
        }

    }

}
