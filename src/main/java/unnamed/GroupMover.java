/*
 * Moves a later sibling group, picked by a positive offset, in front of the writer's current
 * group, and carries its slot data and anchors with it. moveGroup walks siblings from currentGroup
 * by their spans to find the source group. It then opens group and slot space at the current
 * position, copies the group records and slots into that space, and rebases each copied group's
 * data anchor. Anchors inside the source range are taken out, shifted and put back in sorted
 * order. Only after that are the old group records and their slots removed. The call is refused
 * while the writer is inserting.
 */
package unnamed;

import java.util.ArrayList;

public final class GroupMover extends GroupOperation {
    /**
     * Shared instance built with one int argument and no object arguments, matching the single
     * getInt(0) read in moveGroup.
     */
    public static final GroupMover INSTANCE = new GroupMover(1, 0, 2);

    public GroupMover(int intCount, int objectCount, int code) {
        super(intCount, objectCount, code);
    }

    @Override
    public final void moveGroup(OperationArgs args, NodeApplier applier, GroupWriter writer, ChangeListener listener, OperationContext context) {
        // The only int argument is how many siblings to skip; an offset of 0 leaves the table
        // untouched, because all the work sits inside the offset != 0 branch.
        int offset = args.getInt(0);
        if (writer.insertCount != 0) {
            ComposeChecks.fail("Cannot move a group while inserting");
        }
        if (offset < 0) {
            ComposeChecks.fail("Parameter offset is out of bounds");
        }
        if (offset != 0) {
            int current = writer.currentGroup;
            int parent = writer.parent;
            int currentEnd = writer.currentGroupEnd;
            int groupToMove = current;
            int[] groups;
            // Skip over the sibling groups in front of the one being moved
            while (true) {
                groups = writer.groups;
                if (offset <= 0) {
                    break;
                }
                // Field 3 of each five-int group record is added as the group's span, so from
                // group 4 with spans 3 and 2, an offset of 2 lands on group 9; landing on
                // currentGroupEnd, the parent's end and so past its last child, fails.
                groupToMove += groups[writer.groupIndexToAddress(groupToMove) * 5 + 3];
                if (groupToMove >= currentEnd) {
                    ComposeChecks.fail("Parameter offset is out of bounds");
                }
                offset--;
            }
            int moveLen = groups[writer.groupIndexToAddress(groupToMove) * 5 + 3];
            int destinationSlot = writer.dataIndex(writer.groups, writer.groupIndexToAddress(writer.currentGroup));
            int dataStart = writer.dataIndex(writer.groups, writer.groupIndexToAddress(groupToMove));
            // The source is read from, and later removed at, groupToMove + moveLen, because
            // moveLen group records are opened at the current group first; e.g. a source at 9 with
            // length 2 is read from 11.
            int moveLocation = groupToMove + moveLen;
            int dataEnd = writer.dataIndex(writer.groups, writer.groupIndexToAddress(moveLocation));
            int moveDataLen = dataEnd - dataStart;
            // Opens moveDataLen slots ahead of the current group before the group space is opened,
            // so both copies below have room to land.
            writer.moveSlotGapTo(moveDataLen, Math.max(writer.currentGroup - 1, 0));
            writer.moveGroupGapTo(moveLen);
            int[] movedGroups = writer.groups;
            int moveLocationAddress = writer.groupIndexToAddress(moveLocation) * 5;
            // Copies moveLen * 5 ints, which is every record of the moved group and its
            // descendants, from the shifted source into the space at the current group.
            ArrayUtils.copyInto(movedGroups, movedGroups, writer.groupIndexToAddress(current) * 5, moveLocationAddress, moveLen * 5 + moveLocationAddress);
            if (moveDataLen > 0) {
                Object[] slots = writer.slots;
                // Slot data is shifted the same way as the groups, by moveDataLen, so it is read
                // from dataStart + moveDataLen up to dataEnd + moveDataLen and written at
                // destinationSlot.
                int sourceAddress = writer.dataIndexToDataAddress(dataStart + moveDataLen);
                System.arraycopy(slots, sourceAddress, slots, destinationSlot, writer.dataIndexToDataAddress(dataEnd + moveDataLen) - sourceAddress);
            }
            int movedDataStart = dataStart + moveDataLen;
            // Distance the data travelled; e.g. data now at 30 copied to 10 gives 20, so a copied
            // group whose data index reads 33 is rebased to 13.
            int dataAnchorOffset = movedDataStart - destinationSlot;
            int gapStart = writer.slotsGapStart;
            int gapLen = writer.slotsGapLen;
            int capacity = writer.slots.length;
            int gapOwner = writer.slotsGapOwner;
            int movedGroupsEnd = current + moveLen;
            // Re-anchor the data of every moved group
            for (int group = current; group < movedGroupsEnd; group++) {
                int address = writer.groupIndexToAddress(group);
                // Each copied record's field 4 is rewritten from its data index minus
                // dataAnchorOffset and encoded against the slot gap; records below gapOwner use
                // gap start 0 in the first encoding.
                movedGroups[address * 5 + 4] = GroupWriter.dataIndexToDataAnchor(GroupWriter.dataIndexToDataAnchor(writer.dataIndex(movedGroups, address) - dataAnchorOffset, gapOwner < address ? 0 : gapStart, gapLen, capacity), writer.slotsGapStart, writer.slotsGapLen, writer.slots.length);
            }
            int moveLocationEnd = moveLocation + moveLen;
            int size = writer.getSize();
            // Anchors are kept sorted by location, so the ones in [moveLocation, moveLocationEnd)
            // form one run, and collecting stops at the first anchor outside it.
            int anchorPosition = AnchorSearch.locate(writer.anchors, moveLocation, size);
            ArrayList<Anchor> movedAnchors = new ArrayList<>();
            if (anchorPosition >= 0) {
                while (anchorPosition < writer.anchors.size()) {
                    Anchor anchor = writer.anchors.get(anchorPosition);
                    int location = writer.anchorIndex(anchor);
                    if (location < moveLocation || location >= moveLocationEnd) {
                        break;
                    }
                    movedAnchors.add(anchor);
                    writer.anchors.remove(anchorPosition);
                }
            }
            int locationDelta = current - moveLocation;
            int count = movedAnchors.size();
            for (int index = 0; index < count; index++) {
                Anchor anchor = movedAnchors.get(index);
                // locationDelta is negative; e.g. current 4 and moveLocation 11 turn an anchor at
                // 12 into 5.
                int location = writer.anchorIndex(anchor) + locationDelta;
                if (location >= writer.groupGapStart) {
                    // Locations at or after the group gap start are stored as a negative distance
                    // from the end; e.g. size 20 and location 15 give -5.
                    anchor.location = -(size - location);
                } else {
                    anchor.location = location;
                }
                int insertAt = AnchorSearch.locate(writer.anchors, location, size);
                writer.anchors.add(insertAt, anchor);
            }
            // Every anchor of the old copy was already moved, so removeGroups reporting removed
            // anchors is treated as a failure.
            if (writer.removeGroups(moveLocation, moveLen)) {
                ComposeChecks.fail("Unexpectedly removed anchors");
            }
            writer.fixParentAnchorsFor(parent, writer.currentGroupEnd, current);
            if (moveDataLen > 0) {
                moveLocation--;
                // The old slot data starts at movedDataStart, and is only removed when the group
                // held data; moveLocation is lowered by one before being passed as the owning
                // group.
                writer.removeSlots(movedDataStart, moveDataLen, moveLocation);
            }
        }
    }
}
