// Stand-in for the host framework's class, not its real code.
package org.apache.tika.metadata;

/**
 * Metadata names of embedded documents.
 */
public interface TikaCoreProperties {

    String RESOURCE_NAME_KEY = "resourceName";

    String EMBEDDED_RESOURCE_TYPE = "embeddedResourceType";

    /**
     * What an embedded document is to the one that holds it.
     */
    enum EmbeddedResourceType {
        THUMBNAIL
    }

}
