/*
 * Column lookups for SqlStatement.
 */
package unnamed;

public final class StatementUtils {
    private StatementUtils() {
    }

    // Throws IllegalArgumentException when the statement has no column of that name.
    public static int columnIndexOrThrow(SqlStatement statement, String name) {
        return statement.cursor.getColumnIndexOrThrow(name);
    }
}
