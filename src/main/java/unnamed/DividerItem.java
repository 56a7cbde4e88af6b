/*
 * A list item that only divides other items.
 */
package unnamed;

public class DividerItem implements ListItem {
}
