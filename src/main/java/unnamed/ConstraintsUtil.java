/*
 * Reads layout constraints packed in a long.
 */
package unnamed;

public final class ConstraintsUtil {
    private ConstraintsUtil() {
    }

    // The low 32 bits hold the maximum width, the high 32 bits the maximum height.
    public static int maxWidth(long constraints) {
        return (int) constraints;
    }
}
