/*
 * Whether the platform's own adapters are available.
 */
package unnamed;

public final class PlatformSupport {
    public static final boolean ENABLED = true;

    private PlatformSupport() {
    }
}
