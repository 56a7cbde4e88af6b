/*
 * Binary search of a list of anchors kept sorted by the group index they stand for, negative
 * locations being read as size + location. locate returns the index of the anchor at the given
 * group, or, when none is there, the index at which one for it would be inserted to keep the list
 * sorted; both are never negative, so the result can be passed straight to add.
 */
package unnamed;

import java.util.List;

public final class AnchorSearch {
    private AnchorSearch() {
    }

    public static int locate(List<Anchor> anchors, int location, int size) {
        int low = 0;
        int high = anchors.size() - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int midLocation = anchors.get(mid).location;
            if (midLocation < 0) {
                midLocation += size;
            }
            if (midLocation < location) {
                low = mid + 1;
            } else if (midLocation > location) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return low;
    }
}
