/*
 * Base of an operation that works on a GroupWriter. It records how many int and object arguments
 * the operation reads and the operation's code; subclasses do the work in moveGroup.
 */
package unnamed;

public abstract class GroupOperation {
    public final int intCount;
    public final int objectCount;
    public final int code;

    public GroupOperation(int intCount, int objectCount, int code) {
        this.intCount = intCount;
        this.objectCount = objectCount;
        this.code = code;
    }

    public abstract void moveGroup(OperationArgs args, NodeApplier applier, GroupWriter writer, ChangeListener listener, OperationContext context);
}
