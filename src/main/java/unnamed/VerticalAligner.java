/*
 * A vertical alignment, compared by identity.
 */
package unnamed;

public final class VerticalAligner {
}
