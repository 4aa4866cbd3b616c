// Stand-in for the host framework's class, not its real code.
package org.apache.tika.metadata;

/**
 * Metadata names taken from HTTP.
 */
public interface HttpHeaders {

    String CONTENT_TYPE = "Content-Type";

}
