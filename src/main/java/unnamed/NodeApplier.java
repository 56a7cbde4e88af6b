/*
 * Applies node changes; an operation is only handed it.
 */
package unnamed;

public interface NodeApplier {
}
