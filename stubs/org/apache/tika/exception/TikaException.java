// Stand-in for the host framework's class, not its real code.
package org.apache.tika.exception;

/**
 * A document that cannot be parsed.
 */
public class TikaException extends Exception {

    private static final long serialVersionUID = 1L;

    public TikaException(String message) {
        super(message);
    }

}
