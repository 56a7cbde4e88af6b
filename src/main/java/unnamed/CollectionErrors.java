/*
 * Errors raised while building collections.
 */
package unnamed;

/**
 * duplicate never returns normally; it throws IllegalArgumentException with the element appended
 * to the message.
 */
public final class CollectionErrors {
    private CollectionErrors() {
    }

    public static void duplicate(String message, Object element) {
        throw new IllegalArgumentException(message + element);
    }
}
