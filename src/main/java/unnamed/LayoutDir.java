/*
 * Layout direction.
 */
package unnamed;

public enum LayoutDir {
    Ltr,
    Rtl
}
