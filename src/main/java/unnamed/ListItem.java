/*
 * An item of a list.
 */
package unnamed;

public interface ListItem {
}
