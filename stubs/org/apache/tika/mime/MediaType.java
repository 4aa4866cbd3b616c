// Stand-in for the host framework's class, not its real code.
package org.apache.tika.mime;

/**
 * A type and subtype, equal by value.
 */
public record MediaType(String type, String subtype) {

    public static final MediaType OCTET_STREAM = application("octet-stream");

    public static MediaType application(String subtype) {
        return new MediaType("application", subtype);
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }

}
