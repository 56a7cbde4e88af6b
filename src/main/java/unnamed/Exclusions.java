/*
 * Which fields and classes settings leave out; DEFAULT leaves out none.
 */
package unnamed;

public final class Exclusions {
    public static final Exclusions DEFAULT = new Exclusions();
}
