// Stand-in for the IO helpers' class, not their real code.
package org.apache.commons.io.input;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * A stream whose close leaves the wrapped stream open.
 */
public final class CloseShieldInputStream extends FilterInputStream {

    private CloseShieldInputStream(InputStream in) {
        super(in);
    }

    public static CloseShieldInputStream wrap(InputStream in) {
        return new CloseShieldInputStream(in);
    }

    @Override
    public void close() {
    }

}
