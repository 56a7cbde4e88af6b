/*
 * Whether the platform's optional types are supported.
 */
package unnamed;

public final class PlatformSupport {
    public static final boolean ENABLED = true;

    private PlatformSupport() {
    }
}
