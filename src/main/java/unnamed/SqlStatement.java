/*
 * One prepared SQL statement. A query is opened at once, so its columns can be looked up before the
 * first step, and each step moves to the next row; any other statement runs on its first step,
 * which then reports no row.
 */
package unnamed;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public final class SqlStatement {
    private final SQLiteDatabase database;
    private final String sql;
    final Cursor cursor;

    SqlStatement(SQLiteDatabase database, String sql) {
        this.database = database;
        this.sql = sql;
        boolean query = DatabaseUtils.getSqlStatementType(sql) == DatabaseUtils.STATEMENT_SELECT;
        this.cursor = query ? database.rawQuery(sql, null) : null;
    }

    public boolean step() {
        if (this.cursor == null) {
            this.database.execSQL(this.sql);
            return false;
        }
        return this.cursor.moveToNext();
    }

    public long getLong(int column) {
        return this.cursor.getLong(column);
    }

    public double getDouble(int column) {
        return this.cursor.getDouble(column);
    }

    public String getText(int column) {
        return this.cursor.getString(column);
    }

    public boolean isNull(int column) {
        return this.cursor.isNull(column);
    }

    public void close() {
        if (this.cursor != null) {
            this.cursor.close();
        }
    }
}
