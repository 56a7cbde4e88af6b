/*
 * Tests LayoutPlacement positions through a Placer that records an x and y for each item, then
 * checks ChangeSize equality and the lookup of Defaults.DEFAULT in a CompositionScope. place
 * builds every layout with the same 40×40 anchor and 20×20 arrow and the same fixed arguments.
 * Only the container size, horizontal bias, vertical aligner and offsets vary.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LayoutPlacementTest {
    private final MeasuredItem anchor = new MeasuredItem(40, 40);
    private final MeasuredItem arrow = new MeasuredItem(20, 20);

    private Placer place(MeasuredItem content, int container, float bias, VerticalAligner vertical, int verticalOffset, int maxOffset) {
        Placer placer = new Placer();
        AlignmentConfig spec = new AlignmentConfig(new HorizontalAligner(bias), vertical, verticalOffset);
        new LayoutPlacement(anchor, 5, container, content, arrow, 300L, 4, spec, 10, maxOffset).apply(placer);
        return placer;
    }

    @Test
    public void contentClearsAnchorAndArrow() {
        MeasuredItem content = new MeasuredItem(100, 50);
        // With CENTER in a 100 container, each item is centred on its own height: the anchor at y
        // 30 = (100 − 40) / 2, the content at y 25 and the arrow at y 40. The content starts at x
        // 45 = 5 + 40, just past the anchor.
        Placer start = place(content, 100, -1f, Alignments.CENTER, 0, 0);
        assertArrayEquals(new int[] {5, 30}, start.placements.get(anchor));
        assertArrayEquals(new int[] {45, 25}, start.placements.get(content));
        assertArrayEquals(new int[] {276, 40}, start.placements.get(arrow));

        // BOTTOM sets the content on the container's bottom edge: y 50 = 100 − 50.
        Placer end = place(content, 100, 1f, Alignments.BOTTOM, 0, 0);
        assertArrayEquals(new int[] {185, 50}, end.placements.get(content));
    }

    @Test
    public void bottomLiftIsCappedByMaxOffset() {
        MeasuredItem content = new MeasuredItem(100, 50);
        // A larger maxOffset lets the bottom-aligned content rise higher, to 130 instead of 140. A
        // VerticalAligner that is not one of the Alignments constants puts it at y 0, since
        // aligners compare by identity.
        assertEquals(130, place(content, 200, 0f, Alignments.BOTTOM, 60, 100).placements.get(content)[1]);
        assertEquals(140, place(content, 200, 0f, Alignments.BOTTOM, 60, 60).placements.get(content)[1]);
        assertEquals(0, place(content, 200, 0f, new VerticalAligner(), 60, 60).placements.get(content)[1]);
    }

    @Test
    public void changeSizeComparesFieldByField() {
        ContentAlignment alignment = new ContentAlignment();
        SizeAnimationSpec spec = new SizeAnimationSpec();
        Invokable size = obj -> obj;
        ChangeSize one = new ChangeSize(alignment, size, spec, true);
        ChangeSize same = new ChangeSize(alignment, size, spec, true);
        // Equality and the hash cover all four fields, so changing clip or the alignment breaks
        // equality. toString lists the fields in constructor order.
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        assertNotEquals(one, new ChangeSize(alignment, size, spec, false));
        assertNotEquals(one, new ChangeSize(new ContentAlignment(), size, spec, true));
        assertEquals("ChangeSize(alignment=" + alignment + ", size=" + size + ", animationSpec=" + spec + ", clip=true)", one.toString());
    }

    @Test
    public void defaultIsOneSharedKey() {
        CompositionScope scope = new CompositionScope();
        // Defaults.DEFAULT is one shared key, so a value put under it is the one
        // LocalLookup.current returns.
        scope.locals.put(Defaults.DEFAULT, "value");
        assertEquals("value", LocalLookup.current(scope, Defaults.DEFAULT));
    }
}
