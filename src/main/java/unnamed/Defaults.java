/*
 * Holds one shared LocalKey, created once when the class loads.
 */
package unnamed;

public abstract class Defaults {
    public static final LocalKey DEFAULT;

    static {
        Builder builder = new Builder((byte) 8);
        DEFAULT = new LocalKey(builder, (byte) 0);
    }
}
