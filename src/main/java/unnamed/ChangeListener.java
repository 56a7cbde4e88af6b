/*
 * Hears of changes an operation makes; an operation is only handed it.
 */
package unnamed;

public interface ChangeListener {
}
