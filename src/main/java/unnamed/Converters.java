/*
 * Value conversions for the UI tasks.
 */
package unnamed;

import java.util.Collections;

public final class Converters {
    private Converters() {
    }

    // Wraps the value, null included, in a one-element list.
    public static Object wrap(Object value) {
        return Collections.singletonList(value);
    }
}
