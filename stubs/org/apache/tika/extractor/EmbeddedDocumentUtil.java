// Stand-in for the host framework's class, not its real code.
package org.apache.tika.extractor;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;

/**
 * Finds the extractor that the caller put in the context.
 */
public final class EmbeddedDocumentUtil {

    /**
     * Used where the context holds no extractor: embedded documents are not wanted.
     */
    private static final EmbeddedDocumentExtractor DECLINE = new EmbeddedDocumentExtractor() {

        @Override
        public boolean shouldParseEmbedded(Metadata metadata, ParseContext context) {
            return false;
        }

        @Override
        public void parseEmbedded(TikaInputStream tis, ContentHandler handler,
                                  Metadata metadata, ParseContext context, boolean outputHtml) {
        }

    };

    private EmbeddedDocumentUtil() {

    }

    public static EmbeddedDocumentExtractor getEmbeddedDocumentExtractor(ParseContext context) {
        EmbeddedDocumentExtractor extractor = context.get(EmbeddedDocumentExtractor.class);
        return extractor != null ? extractor : DECLINE;
    }

}
