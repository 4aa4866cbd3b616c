// Stand-in for the host framework's class, not its real code.
package org.apache.tika.metadata;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values about a document, one value for each name.
 */
public class Metadata {

    private final Map<String, String> values = new HashMap<>();

    public void set(String name, String value) {
        values.put(name, value);
    }

    public String get(String name) {
        return values.get(name);
    }

}
