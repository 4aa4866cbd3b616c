// Stand-in for the host framework's class, not its real code.
package org.apache.tika.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Objects that the caller hands to a parse, one for each type.
 */
public class ParseContext {

    private final Map<Class<?>, Object> objects = new HashMap<>();

    public <T> void set(Class<T> type, T object) {
        objects.put(type, object);
    }

    public <T> T get(Class<T> type) {
        return type.cast(objects.get(type));
    }

}
