/*
 * A node of a UI tree.
 */
package unnamed;

public interface TreeNode {
}
