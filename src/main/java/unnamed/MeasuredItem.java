/*
 * A measured layout item.
 */
package unnamed;

/**
 * An item's measured width and height; Placer keys placements by the item object.
 */
public final class MeasuredItem {
    public final int width;
    public final int height;

    public MeasuredItem(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
