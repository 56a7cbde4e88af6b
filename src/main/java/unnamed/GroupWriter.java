/*
 * A gap-buffered table of groups and their slot values, written by operations such as GroupMover.
 * Each group is five ints in groups: field 2 its parent's index (-1 at the top), as
 * fixParentAnchorsFor sets it, field 3 its size in groups, itself included, and field 4 its data
 * anchor; fields 0 and 1 are not used here. A group's slot values run from its data index up to
 * the next group's. Both arrays keep a gap: groupGapLen unused records at groupGapStart, and
 * slotsGapLen unused slots at slotsGapStart. A data anchor of 0 or more is the data index itself;
 * a negative one counts from the end of the slots, -1 being the end, so it follows slots opened or
 * removed in front of it. Before the slot gap moves, every record is re-encoded against it:
 * start-relative for the groups in front of the new gap position, end-relative for the rest.
 * slotsGapOwner is the group last named by moveSlotGapTo or removeSlots; GroupMover encodes the
 * records it copies past it end-relative. anchors are kept sorted by the group they stand for, each
 * stored as Anchor describes. currentGroup is the group operations start at, parent its parent and
 * currentGroupEnd the parent's end; insertCount is above 0 while groups are being inserted.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public final class GroupWriter {
    public int[] groups;
    public int groupGapStart;
    public int groupGapLen;
    public Object[] slots;
    public int slotsGapStart;
    public int slotsGapLen;
    public int slotsGapOwner;
    public final ArrayList<Anchor> anchors = new ArrayList<>();
    public int insertCount;
    public int currentGroup;
    public int parent = -1;
    public int currentGroupEnd;

    /**
     * Builds a table in which group i spans sizes[i] groups and holds the slot values data[i]. Both
     * gaps are empty and at the end, so anchors can be added in group order with their plain
     * index. The writer stands at group 0, at the top.
     */
    public GroupWriter(int[] sizes, Object[][] data) {
        int count = sizes.length;
        this.groups = new int[count * 5];
        ArrayList<Object> values = new ArrayList<>();
        for (int group = 0; group < count; group++) {
            this.groups[group * 5 + 3] = sizes[group];
            this.groups[group * 5 + 4] = values.size();
            Collections.addAll(values, data[group]);
        }
        this.groupGapStart = count;
        this.slots = values.toArray();
        this.slotsGapStart = this.slots.length;
        this.slotsGapOwner = count - 1;
        this.currentGroupEnd = count;
        fixParentAnchorsFor(-1, count, 0);
    }

    public int getSize() {
        return this.groups.length / 5 - this.groupGapLen;
    }

    public int groupIndexToAddress(int index) {
        return index < this.groupGapStart ? index : index + this.groupGapLen;
    }

    public int dataIndexToDataAddress(int index) {
        return index < this.slotsGapStart ? index : index + this.slotsGapLen;
    }

    /** The data index of the record at address; past the last record, the end of the slots. */
    public int dataIndex(int[] groups, int address) {
        if (address >= groups.length / 5) {
            return this.slots.length - this.slotsGapLen;
        }
        int anchor = groups[address * 5 + 4];
        return anchor < 0 ? this.slots.length - this.slotsGapLen + anchor + 1 : anchor;
    }

    /**
     * Encodes a data index as itself up to gapStart, and past it as a negative distance from the
     * end of the capacity - gapLen slots in use; e.g. index 7 of 10 slots in use gives -4.
     */
    public static int dataIndexToDataAnchor(int index, int gapStart, int gapLen, int capacity) {
        return index > gapStart ? -(capacity - gapLen - index + 1) : index;
    }

    public int anchorIndex(Anchor anchor) {
        int location = anchor.location;
        return location < 0 ? getSize() + location : location;
    }

    /**
     * Opens size slots in front of the current group's data. The records from the current group
     * on become end-relative, so their data moves behind the opened slots; group becomes the gap
     * owner.
     */
    public void moveSlotGapTo(int size, int group) {
        if (size > 0) {
            moveSlotGap(dataIndex(this.groups, groupIndexToAddress(this.currentGroup)), this.currentGroup);
            this.slotsGapOwner = group;
            if (this.slotsGapLen < size) {
                int grow = Math.max(size - this.slotsGapLen, this.slots.length);
                int tail = this.slotsGapStart + this.slotsGapLen;
                Object[] grown = new Object[this.slots.length + grow];
                System.arraycopy(this.slots, 0, grown, 0, this.slotsGapStart);
                System.arraycopy(this.slots, tail, grown, tail + grow, this.slots.length - tail);
                this.slots = grown;
                this.slotsGapLen += grow;
            }
            this.slotsGapStart += size;
            this.slotsGapLen -= size;
        }
    }

    /**
     * Removes the slots [start, start + len), which no group holds any more. group is the last
     * group whose data lies in front of them, and becomes the gap owner.
     */
    public void removeSlots(int start, int len, int group) {
        if (len > 0) {
            moveSlotGap(start, group + 1);
            this.slotsGapOwner = group;
            Arrays.fill(this.slots, start + this.slotsGapLen, start + this.slotsGapLen + len, null);
            this.slotsGapLen += len;
        }
    }

    /**
     * Moves the slot gap to data index index, then re-encodes every record: start-relative for
     * the groups in front of firstAfter, end-relative for the others.
     */
    private void moveSlotGap(int index, int firstAfter) {
        if (index < this.slotsGapStart) {
            System.arraycopy(this.slots, index, this.slots, index + this.slotsGapLen, this.slotsGapStart - index);
        } else {
            System.arraycopy(this.slots, this.slotsGapStart + this.slotsGapLen, this.slots, this.slotsGapStart, index - this.slotsGapStart);
        }
        this.slotsGapStart = index;
        for (int group = 0; group < getSize(); group++) {
            int address = groupIndexToAddress(group);
            this.groups[address * 5 + 4] = dataIndexToDataAnchor(dataIndex(this.groups, address), group < firstAfter ? index : -1, this.slotsGapLen, this.slots.length);
        }
    }

    /**
     * Opens len group records at the current group; the groups from it on, and their anchors,
     * move behind them, and so does the parent's end.
     */
    public void moveGroupGapTo(int len) {
        if (len > 0) {
            moveGroupGap(this.currentGroup);
            if (this.groupGapLen < len) {
                int capacity = this.groups.length / 5;
                int grow = Math.max(len - this.groupGapLen, capacity);
                int tail = this.groupGapStart + this.groupGapLen;
                int[] grown = new int[(capacity + grow) * 5];
                System.arraycopy(this.groups, 0, grown, 0, this.groupGapStart * 5);
                System.arraycopy(this.groups, tail * 5, grown, (tail + grow) * 5, (capacity - tail) * 5);
                this.groups = grown;
                this.groupGapLen += grow;
            }
            this.groupGapStart += len;
            this.groupGapLen -= len;
            this.currentGroupEnd += len;
        }
    }

    /**
     * Removes the group records [start, start + len) and the anchors among them, and returns
     * whether there were any.
     */
    public boolean removeGroups(int start, int len) {
        if (len <= 0) {
            return false;
        }
        moveGroupGap(start);
        boolean removed = this.anchors.removeIf(anchor -> anchorIndex(anchor) >= start && anchorIndex(anchor) < start + len);
        this.groupGapLen += len;
        if (this.currentGroupEnd > start) {
            this.currentGroupEnd -= len;
        }
        return removed;
    }

    /**
     * Moves the group gap to index; anchors in front of it keep their index, the others are
     * stored as a negative distance from the end.
     */
    private void moveGroupGap(int index) {
        if (index < this.groupGapStart) {
            System.arraycopy(this.groups, index * 5, this.groups, (index + this.groupGapLen) * 5, (this.groupGapStart - index) * 5);
        } else {
            System.arraycopy(this.groups, (this.groupGapStart + this.groupGapLen) * 5, this.groups, this.groupGapStart * 5, (index - this.groupGapStart) * 5);
        }
        int size = getSize();
        for (Anchor anchor : this.anchors) {
            int location = anchorIndex(anchor);
            anchor.location = location < index ? location : -(size - location);
        }
        this.groupGapStart = index;
    }

    /**
     * Makes parent the parent of each group from firstChild up to endGroup, and each of those the
     * parent of its own children, down the whole subtree.
     */
    public void fixParentAnchorsFor(int parent, int endGroup, int firstChild) {
        int child = firstChild;
        while (child < endGroup) {
            int address = groupIndexToAddress(child);
            this.groups[address * 5 + 2] = parent;
            int childEnd = child + this.groups[address * 5 + 3];
            fixParentAnchorsFor(child, childEnd, child + 1);
            child = childEnd;
        }
    }
}
