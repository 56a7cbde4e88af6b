/*
 * A connection over the app's SQLite database, as the DAO tasks of TaskDispatcher use it: each
 * prepare gives one statement to step through and close.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

public final class SqlConnection {
    public final SQLiteDatabase database;

    public SqlConnection(SQLiteDatabase database) {
        this.database = database;
    }

    public SqlStatement prepare(String sql) {
        return new SqlStatement(this.database, sql);
    }
}
