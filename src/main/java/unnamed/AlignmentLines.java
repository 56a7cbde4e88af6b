/*
 * The alignment lines that layouts read.
 */
package unnamed;

public final class AlignmentLines {
    public static final AlignmentLine FIRST = new AlignmentLine();

    private AlignmentLines() {
    }
}
