/*
 * The exclusion rules a Settings is built with; DEFAULT is the one a new SettingsBuilder starts
 * from.
 */
package unnamed;

public final class Exclusions {
    public static final Exclusions DEFAULT = new Exclusions();

    private Exclusions() {
    }
}
