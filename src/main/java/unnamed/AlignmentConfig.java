/*
 * How content is aligned: horizontally, vertically, and how far a bottom alignment reaches up.
 */
package unnamed;

public final class AlignmentConfig {
    public final HorizontalAligner horizontal;
    public final VerticalAligner vertical;
    public final int verticalOffset;

    public AlignmentConfig(HorizontalAligner horizontal, VerticalAligner vertical, int verticalOffset) {
        this.horizontal = horizontal;
        this.vertical = vertical;
        this.verticalOffset = verticalOffset;
    }
}
