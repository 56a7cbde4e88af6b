/*
 * An adapter factory that serves one adapter for one type.
 */
package unnamed;

public final class FactoryEntry implements AdapterFactory {
    public final TypeKey key;
    public final Object adapter;
    public final byte kind;

    public FactoryEntry(TypeKey key, Object adapter, byte kind) {
        this.key = key;
        this.adapter = adapter;
        this.kind = kind;
    }
}
