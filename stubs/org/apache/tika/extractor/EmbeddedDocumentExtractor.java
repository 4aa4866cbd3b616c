// Stand-in for the host framework's class, not its real code.
package org.apache.tika.extractor;

import java.io.IOException;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Takes the documents that a parser finds inside the one it parses.
 */
public interface EmbeddedDocumentExtractor {

    boolean shouldParseEmbedded(Metadata metadata, ParseContext context);

    void parseEmbedded(TikaInputStream tis, ContentHandler handler, Metadata metadata,
                       ParseContext context, boolean outputHtml)
            throws IOException, SAXException;

}
