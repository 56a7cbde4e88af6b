/*
 * The int arguments a caller gives an operation, read back by position.
 */
package unnamed;

public final class OperationArgs {
    public final int[] ints;

    public OperationArgs(int... ints) {
        this.ints = ints;
    }

    public int getInt(int index) {
        return this.ints[index];
    }
}
