/*
 * Where content sits while its size changes.
 */
package unnamed;

public final class ContentAlignment {
}
