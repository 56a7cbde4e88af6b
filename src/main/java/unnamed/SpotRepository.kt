/*
 * The app's local store of spots and parking sessions: a SQLite database behind a RoomDatabase, so
 * HuecoSyncManager can run several DAO calls in one transaction, and the DAO that reads and writes
 * its two tables. Server spots are matched to local rows by remoteId.
 */
package unnamed

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.room.RoomDatabase

class SpotRepository(context: Context) {
    val database = SpotDatabase(context)
    val dao = database.dao

    /** Guarda el aparcamiento sólo en el móvil: un hueco propio y una sesión abierta sin id remoto. */
    fun parkLocally(lat: Double, lng: Double, accuracy: Float, meterMinutes: Int?): SharedSpot {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            val now = System.currentTimeMillis()
            val spot = ContentValues()
            spot.put("lat", lat)
            spot.put("lng", lng)
            spot.put("createdAt", now)
            spot.put("uses", 1)
            spot.put("releases", 0)
            spot.put("lastOccupiedAt", now)
            spot.put("occupiedByApp", 1)
            val saved = dao.insertSession(db.insertOrThrow("spots", null, spot), lat, lng, accuracy, meterMinutes, null)
            db.setTransactionSuccessful()
            return saved
        } finally {
            db.endTransaction()
        }
    }

    /** Inserta o actualiza, por remoteId, los huecos que ha dado el servidor. */
    fun storeSpots(spots: List<ParkingSpot>) {
        val db = database.writableDatabase
        db.beginTransaction()
        try {
            spots.forEach { dao.upsertSpot(it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}

class SpotDatabase(context: Context) : RoomDatabase() {
    private val helper = object : SQLiteOpenHelper(context, "hueco.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE spots (id INTEGER PRIMARY KEY AUTOINCREMENT, lat REAL NOT NULL, lng REAL NOT NULL, " +
                    "createdAt INTEGER NOT NULL, uses INTEGER NOT NULL, releases INTEGER NOT NULL, " +
                    "lastReleasedAt INTEGER, lastOccupiedAt INTEGER, street TEXT, remoteId TEXT UNIQUE, " +
                    "occupiedByApp INTEGER NOT NULL)"
            )
            db.execSQL(
                "CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, spotId INTEGER NOT NULL, " +
                    "lat REAL NOT NULL, lng REAL NOT NULL, accuracyM REAL NOT NULL, parkedAt INTEGER NOT NULL, " +
                    "leftAt INTEGER, meterMinutes INTEGER, remoteParkingId TEXT)"
            )
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    override val writableDatabase: SQLiteDatabase get() = helper.writableDatabase

    /** The connection that the DAO's TaskDispatcher queries run on. */
    val connection: SqlConnection get() = SqlConnection(writableDatabase)

    val dao = SpotDao(this)
}

class SpotDao(private val database: SpotDatabase) {

    /** La sesión abierta más reciente, o null si el coche no está aparcado. */
    fun getOwnSpot(): SharedSpot? = TaskDispatcher(24).apply(database.connection) as SharedSpot?

    fun confirmLeave() {
        database.writableDatabase.execSQL(
            "UPDATE sessions SET leftAt = ? WHERE leftAt IS NULL",
            arrayOf<Any>(System.currentTimeMillis())
        )
    }

    /** Guarda el hueco que ha dado el servidor y una sesión abierta con el id del aparcamiento. */
    fun insertShared(result: ParkingResult, lat: Double, lng: Double, accuracy: Float, meterMinutes: Int?): SharedSpot =
        insertSession(upsertSpot(result.spot), lat, lng, accuracy, meterMinutes, result.parkingId)

    /** Quita los huecos del servidor dentro del recuadro que no han llegado en seenIds. */
    fun replaceNearby(box: BoundingBox2, seenIds: Set<String>) {
        val db = database.writableDatabase
        val stale = ArrayList<Long>()
        db.rawQuery(
            "SELECT id, remoteId FROM spots WHERE remoteId IS NOT NULL AND lat BETWEEN ? AND ? AND lng BETWEEN ? AND ?",
            arrayOf(box.minLat.toString(), box.maxLat.toString(), box.minLng.toString(), box.maxLng.toString())
        ).use { c ->
            while (c.moveToNext()) if (c.getString(1) !in seenIds) stale += c.getLong(0)
        }
        stale.forEach { db.delete("spots", "id = ?", arrayOf(it.toString())) }
    }

    /** Returns the local id of the row that now holds the server's spot. */
    internal fun upsertSpot(spot: ParkingSpot): Long {
        val db = database.writableDatabase
        val values = ContentValues()
        values.put("lat", spot.lat)
        values.put("lng", spot.lng)
        values.put("createdAt", spot.createdAt)
        values.put("uses", spot.uses)
        values.put("releases", spot.releases)
        values.put("lastReleasedAt", spot.lastReleasedAt)
        values.put("lastOccupiedAt", spot.lastOccupiedAt)
        values.put("street", spot.street)
        values.put("remoteId", spot.id)
        values.put("occupiedByApp", if (spot.occupiedByApp) 1 else 0)
        val existing = db.rawQuery("SELECT id FROM spots WHERE remoteId = ?", arrayOf(spot.id)).use { c ->
            if (c.moveToFirst()) c.getLong(0) else null
        } ?: return db.insertOrThrow("spots", null, values)
        db.update("spots", values, "id = ?", arrayOf(existing.toString()))
        return existing
    }

    internal fun insertSession(
        spotId: Long,
        lat: Double,
        lng: Double,
        accuracy: Float,
        meterMinutes: Int?,
        remoteParkingId: String?,
    ): SharedSpot {
        val parkedAt = System.currentTimeMillis()
        val values = ContentValues()
        values.put("spotId", spotId)
        values.put("lat", lat)
        values.put("lng", lng)
        values.put("accuracyM", accuracy)
        values.put("parkedAt", parkedAt)
        values.put("meterMinutes", meterMinutes)
        values.put("remoteParkingId", remoteParkingId)
        val id = database.writableDatabase.insertOrThrow("sessions", null, values)
        return SharedSpot(id, spotId, lat, lng, accuracy, parkedAt, null, meterMinutes, remoteParkingId)
    }
}
