/*
 * Shared factory entries; BASE is the entry for Object, with no adapter.
 */
package unnamed;

public final class Factories {
    public static final FactoryEntry BASE = new FactoryEntry(new TypeKey(Object.class), null, (byte) 0);

    private Factories() {
    }
}
