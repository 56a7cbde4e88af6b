/*
 * The current composition, with the values of its composition locals.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class CompositionScope {
    public final Map<LocalKey, Object> locals = new HashMap<>();
}
