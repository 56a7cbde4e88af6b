/*
 * Reads composition locals.
 */
package unnamed;

public final class LocalLookup {
    private LocalLookup() {
    }

    // The value the scope holds for the key, or null when it holds none.
    public static Object current(CompositionScope scope, LocalKey key) {
        return scope.locals.get(key);
    }
}
