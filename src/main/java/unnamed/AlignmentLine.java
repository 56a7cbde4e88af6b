/*
 * A line that items can be aligned on.
 */
package unnamed;

public final class AlignmentLine {
}
