/*
 * Places measured items and records where each one went; it also answers the alignment
 * lines of the layout being placed.
 */
package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Placer {
    public final Map<AlignmentLine, Integer> lines = new HashMap<>();
    public final Map<MeasuredItem, int[]> placements = new LinkedHashMap<>();

    public static void place(Placer placer, MeasuredItem item, int x, int y) {
        placer.placements.put(item, new int[] {x, y});
    }

    // Integer.MIN_VALUE when the layout has no such line.
    public int lineValue(AlignmentLine line) {
        return this.lines.getOrDefault(line, Integer.MIN_VALUE);
    }
}
