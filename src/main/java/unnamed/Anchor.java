/*
 * Marks a group in a GroupWriter so it can be found again after the table changes. A location in
 * front of the group gap is the group's index; one at or past the gap is stored as a negative
 * distance from the end of the table, e.g. -5 in a table of 20 groups is group 15.
 */
package unnamed;

public final class Anchor {
    public int location;

    public Anchor(int location) {
        this.location = location;
    }
}
