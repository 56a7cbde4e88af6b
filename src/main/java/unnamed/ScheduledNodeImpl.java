/*
 * A scheduled node with its pending flag and whether it was marked for another pass.
 */
package unnamed;

public class ScheduledNodeImpl implements ScheduledNode {
    public boolean pending;
    public boolean invalidated;
}
