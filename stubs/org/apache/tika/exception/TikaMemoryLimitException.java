// Stand-in for the host framework's class, not its real code.
package org.apache.tika.exception;

/**
 * A document that asks for more memory than a parser allows.
 */
public class TikaMemoryLimitException extends TikaException {

    private static final long serialVersionUID = 1L;

    public TikaMemoryLimitException(long requested, long allowed) {
        super("Tried to allocate " + requested + " bytes, but only " + allowed +
                " are allowed");
    }

}
