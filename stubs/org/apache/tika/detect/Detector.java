// Stand-in for the host framework's class, not its real code.
package org.apache.tika.detect;

import java.io.IOException;
import java.io.Serializable;

import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;

/**
 * Tells the type of a stream, leaving the stream where it was.
 */
public interface Detector extends Serializable {

    MediaType detect(TikaInputStream tis, Metadata metadata, ParseContext parseContext)
            throws IOException;

}
