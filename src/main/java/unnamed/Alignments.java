/*
 * The vertical alignments that layouts tell apart.
 */
package unnamed;

public final class Alignments {
    public static final VerticalAligner CENTER = new VerticalAligner();
    public static final VerticalAligner BOTTOM = new VerticalAligner();

    private Alignments() {
    }
}
