/*
 * Small working replacement for androidx.room's RoomDatabase and withTransaction, which are served
 * only as Android AARs that this Maven build cannot compile against. A database hands over its
 * SQLiteDatabase, and withTransaction runs the block in one real SQLite transaction: it is
 * committed when the block returns and rolled back when it throws.
 */
package androidx.room

import android.database.sqlite.SQLiteDatabase

abstract class RoomDatabase {
    abstract val writableDatabase: SQLiteDatabase
}

suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R {
    val db = writableDatabase
    db.beginTransaction()
    try {
        return block().also { db.setTransactionSuccessful() }
    } finally {
        db.endTransaction()
    }
}
