/*
 * A callback that takes one argument and returns a result.
 */
package unnamed;

public interface Invokable {
    Object apply(Object obj);
}
