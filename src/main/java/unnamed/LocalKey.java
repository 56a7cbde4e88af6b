/*
 * The key of a composition local; scopes hold one value under each key.
 */
package unnamed;

public final class LocalKey {
    public final Builder builder;
    public final byte kind;

    public LocalKey(Builder builder, byte kind) {
        this.builder = builder;
        this.kind = kind;
    }
}
