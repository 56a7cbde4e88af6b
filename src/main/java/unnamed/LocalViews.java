/*
 * The composition local that holds the view a composition is hosted in.
 */
package unnamed;

public final class LocalViews {
    public static final LocalKey VIEW = new LocalKey(new Builder((byte) 0), (byte) 0);

    private LocalViews() {
    }
}
