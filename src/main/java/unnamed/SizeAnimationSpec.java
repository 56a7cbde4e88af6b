/*
 * How a size change is animated.
 */
package unnamed;

public final class SizeAnimationSpec {
}
