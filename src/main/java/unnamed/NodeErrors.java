/*
 * Errors raised on misuse of tree nodes.
 */
package unnamed;

public final class NodeErrors {
    private NodeErrors() {
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
