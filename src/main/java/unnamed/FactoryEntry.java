/*
 * An adapter factory that holds one adapter for one type, with the kind of entry it is; it goes
 * into the same list as the factories registerAdapter takes.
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
