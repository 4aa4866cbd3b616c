// Stand-in for the host framework's class, not its real code.
package org.apache.tika.sax;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes events on to a handler inside the html and body elements of an XHTML document.
 */
public class XHTMLContentHandler extends XMLFilterImpl {

    private static final String XHTML = "http://www.w3.org/1999/xhtml";

    public XHTMLContentHandler(ContentHandler handler, Metadata metadata,
                               ParseContext context) {
        setContentHandler(handler);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        startElement(XHTML, "html", "html", new AttributesImpl());
        startElement(XHTML, "body", "body", new AttributesImpl());
    }

    @Override
    public void endDocument() throws SAXException {
        endElement(XHTML, "body", "body");
        endElement(XHTML, "html", "html");
        super.endDocument();
    }

}
