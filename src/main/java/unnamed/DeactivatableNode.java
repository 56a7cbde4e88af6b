/*
 * A tree node that can be deactivated, after which nothing may be applied to it.
 */
package unnamed;

public class DeactivatableNode implements TreeNode {
    public boolean isDeactivated;
}
