/*
 * The context an operation runs in; an operation is only handed it.
 */
package unnamed;

public interface OperationContext {
}
