/*
 * An element of a modifier chain.
 */
package unnamed;

public interface ChainElement {
}
