/*
 * A chain element that carries a key.
 */
package unnamed;

public class KeyedElement implements ChainElement {
    public final Object key;

    public KeyedElement(Object key) {
        this.key = key;
    }
}
