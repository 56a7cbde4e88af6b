/*
 * Lays out three measured items in a row: an anchor at the start, a content item, and an arrow at
 * the end. The content is placed by an alignment spec and pushed clear of the anchor and the
 * arrow. Vertical positions are measured within containerSize, and horizontal limits come from the
 * maximum width encoded in bounds.
 */
package unnamed;

import kotlin.Unit;

public final class LayoutPlacement implements Invokable {

    public final MeasuredItem anchorRect;
    public final int gap;
    public final int containerSize;
    public final MeasuredItem contentRect;
    public final MeasuredItem arrowRect;
    public final long bounds;
    public final int margin;
    public final AlignmentConfig alignmentSpec;
    public final int offset;
    public final int maxOffset;

    public LayoutPlacement(MeasuredItem anchorRect, int gap, int containerSize, MeasuredItem contentRect, MeasuredItem arrowRect,
                           long bounds, int margin, AlignmentConfig alignmentSpec, int offset, int maxOffset) {
        this.anchorRect = anchorRect;
        this.gap = gap;
        this.containerSize = containerSize;
        this.contentRect = contentRect;
        this.arrowRect = arrowRect;
        this.bounds = bounds;
        this.margin = margin;
        this.alignmentSpec = alignmentSpec;
        this.offset = offset;
        this.maxOffset = maxOffset;
    }

    @Override
    public final Object apply(Object obj) {
        int y;
        int shift;
        Placer scope = (Placer) obj;
        MeasuredItem anchor = this.anchorRect;
        int anchorHeight = anchor.height;
        int container = this.containerSize;

        int gap = this.gap;
        // Anchor at x = gap, centred vertically; e.g. container 100 and anchor height 40 give y
        // 30.
        Placer.place(scope, anchor, gap, (container - anchorHeight) / 2);
        int lineValue = scope.lineValue(AlignmentLines.FIRST);
        int anchorWidth = anchor.width;
        // Content must not start before the larger of the FIRST alignment line value and the
        // anchor width.
        int minStart = Math.max(lineValue, anchorWidth);
        MeasuredItem arrow = this.arrowRect;
        int arrowWidth = arrow.width;
        AlignmentConfig spec = this.alignmentSpec;
        HorizontalAligner horizontal = spec.horizontal;
        MeasuredItem content = this.contentRect;
        int x = horizontal.align(content.width, ConstraintsUtil.maxWidth(this.bounds), LayoutDir.Ltr);

        if (x < minStart) {
            shift = minStart - x;
            // Sets x to minStart + gap.
            x += shift + gap;
        } else {
            if (content.width + x > ConstraintsUtil.maxWidth(this.bounds) - arrowWidth) {
                // shift is negative here, moving the content left so its right edge meets the
                // arrow; e.g. max width 300, arrow 20, content 100 and x 250 give shift -70 and x
                // 180 plus gap.
                shift = ConstraintsUtil.maxWidth(this.bounds) - arrowWidth - (content.width + x);
                x += shift + gap;
            }
        }

        VerticalAligner vertical = spec.vertical;
        if (vertical.equals(Alignments.CENTER)) {
            y = (container - content.height) / 2;
        } else if (vertical.equals(Alignments.BOTTOM)) {
            int verticalOffset = spec.verticalOffset;
            int contentHeight = content.height;
            if (verticalOffset == 0) {
                y = container - contentHeight;
            } else {
                // lift is the height above the bottom edge, and reach is capped at maxOffset; e.g.
                // container 200, height 50, offset 10 and verticalOffset 60 give lift 20 and y
                // 130, while maxOffset 60 caps reach 70, giving lift 10 and y 140.
                int lift = verticalOffset - (contentHeight - this.offset);
                int reach = contentHeight + lift;
                int limit = this.maxOffset;
                if (reach > limit) {
                    lift -= reach - limit;
                }
                // A negative lift is clamped to 0, so the content never sits below the
                // bottom-aligned position.
                y = container - contentHeight - Math.max(0, lift);
            }
        } else {
            // Any other vertical alignment puts the content at the top.
            y = 0;
        }

        Placer.place(scope, content, x, y);

        // The arrow's right edge stops margin short of the maximum width, and the arrow is centred
        // vertically.
        int arrowX = ConstraintsUtil.maxWidth(this.bounds) - arrow.width - this.margin;
        Placer.place(scope, arrow, arrowX, (container - arrow.height) / 2);

        return Unit.INSTANCE;
    }
}
