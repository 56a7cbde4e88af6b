/*
 * Holds one int property.
 */
package unnamed;

public class PropertyHolder {
    public int value;
}
