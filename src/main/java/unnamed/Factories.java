/*
 * Built-in adapter factories.
 */
package unnamed;

public final class Factories {
    public static final FactoryEntry BASE = new FactoryEntry(new TypeKey(Object.class), null, (byte) 0);

    private Factories() {
    }
}
