/*
 * Runtime checks of the group operations: fail throws an IllegalStateException with the message.
 */
package unnamed;

public final class ComposeChecks {
    private ComposeChecks() {
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
