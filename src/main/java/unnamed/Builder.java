/*
 * Builds composition locals; flags tell how their values are compared.
 */
package unnamed;

public final class Builder {
    public final byte flags;

    public Builder(byte flags) {
        this.flags = flags;
    }
}
