// Stand-in for the host framework's class, not its real code.
package org.apache.tika.sax;

import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes an embedded document's events on, but not its start and end, which would end the
 * outer document.
 */
public class EmbeddedContentHandler extends XMLFilterImpl {

    public EmbeddedContentHandler(ContentHandler handler) {
        setContentHandler(handler);
    }

    @Override
    public void startDocument() {
    }

    @Override
    public void endDocument() {
    }

}
