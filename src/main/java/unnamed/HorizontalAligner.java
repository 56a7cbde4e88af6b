/*
 * Places an item in a row by a bias: -1 at the start, 0 centred, 1 at the end.
 */
package unnamed;

public final class HorizontalAligner {
    public final float bias;

    public HorizontalAligner(float bias) {
        this.bias = bias;
    }

    public int align(int size, int space, LayoutDir dir) {
        float resolved = dir == LayoutDir.Ltr ? this.bias : -this.bias;
        return Math.round((space - size) / 2f * (1 + resolved));
    }
}
