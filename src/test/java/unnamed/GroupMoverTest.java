/*
 * Tests GroupMover.moveGroup on a small GroupWriter whose fields are set by hand and then printed
 * back as a string. table builds six groups with their sizes and slot values and one anchor per
 * group. It stands the writer at group 1 under parent 0, with P's children ending at index 5. read
 * walks each group's five-int record and its slot range, then prints each anchor's current group.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class GroupMoverTest {
    private final Anchor[] anchors = new Anchor[6];

    // P holds A, B (with child C) and D; Q follows P. The writer stands at A.
    private GroupWriter table() {
        // A size counts the group and all its descendants. P is 5 (p, a, b, c, d), B is 2 (b and
        // c) and each leaf is 1. The second array gives each group's slot values.
        GroupWriter w = new GroupWriter(new int[] {5, 1, 2, 1, 1, 1}, new Object[][] {{"p"}, {"a"}, {"b1", "b2"}, {"c"}, {"d"}, {"q"}});
        for (int i = 0; i < 6; i++) {
            w.anchors.add(anchors[i] = new Anchor(i));
        }
        w.currentGroup = 1;
        w.parent = 0;
        w.currentGroupEnd = 5;
        return w;
    }

    // Per group: size^parent and slot values; then each anchor's group, in list order.
    private String read(GroupWriter w) {
        StringBuilder s = new StringBuilder();
        for (int g = 0; g < w.getSize(); g++) {
            int a = w.groupIndexToAddress(g);
            s.append(w.groups[a * 5 + 3]).append('^').append(w.groups[a * 5 + 2]);
            // A group's slots run from its own data index up to the next group's, so the last
            // group reads up to the index found at getSize.
            for (int d = w.dataIndex(w.groups, a); d < w.dataIndex(w.groups, w.groupIndexToAddress(g + 1)); d++) {
                s.append(' ').append(w.slots[w.dataIndexToDataAddress(d)]);
            }
            s.append(';');
        }
        for (Anchor anchor : w.anchors) {
            s.append(w.anchorIndex(anchor));
        }
        return s.toString();
    }

    private static void move(GroupWriter w, int offset) {
        GroupMover.INSTANCE.moveGroup(new OperationArgs(offset), null, w, null, null);
    }

    @Test
    public void movesLaterSiblingWithChildSlotsAndAnchorsInFront() {
        GroupWriter w = table();
        // Offset 1 takes the sibling after A, which is B with its child C, and puts it in front of
        // A. The slots b1, b2 and c move with their groups, and C's parent becomes 1.
        move(w, 1);
        assertEquals("5^-1 p;2^0 b1 b2;1^1 c;1^0 a;1^0 d;1^-1 q;012345", read(w));
        int[] groupOf = new int[6];
        for (int i = 0; i < 6; i++) {
            groupOf[i] = w.anchorIndex(anchors[i]);
        }
        // Each anchor follows its group: A's goes to 3, B's to 1 and C's to 2. The list is
        // reordered by position, so read still prints 012345.
        assertEquals("[0, 3, 1, 2, 4, 5]", java.util.Arrays.toString(groupOf));
    }

    @Test
    public void refusesInsertingAndOffsetsOutOfRangeAndOffsetZeroIsNoMove() {
        GroupWriter w = table();
        String before = read(w);
        // A nonzero insertCount makes the move throw, and so does a negative offset.
        w.insertCount = 1;
        assertThrows(IllegalStateException.class, () -> move(w, 1));
        w.insertCount = 0;
        assertThrows(IllegalStateException.class, () -> move(w, -1));
        // A, B and D follow from A, so 3 lands on the end of P.
        assertThrows(IllegalStateException.class, () -> move(w, 3));
        // Offset 0 leaves the groups, slots and anchors exactly as they were read before.
        move(w, 0);
        assertEquals(before, read(w));
    }
}
