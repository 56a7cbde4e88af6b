/*
 * Value classes shared by SpotApi, SpotRepository, HuecoSyncManager and TaskDispatcher: spots as
 * the server sends them, local spot and session rows, and what the sync calls hand back.
 */
package unnamed

import java.time.Instant

/** Una plaza tal como la devuelve el servidor; las horas en milisegundos, salvo updatedAt. */
data class ParkingSpot(
    val id: String,
    val lat: Double,
    val lng: Double,
    val street: String?,
    val createdAt: Long,
    val uses: Int,
    val releases: Int,
    val lastReleasedAt: Long?,
    val lastOccupiedAt: Long?,
    val occupiedByApp: Boolean,
    val updatedAt: Instant,
)

data class ParkingResult(val parkingId: String, val reused: Boolean, val spot: ParkingSpot)

/** A rejected or failed remote call; code is the server's message, such as "too_many". */
class RejectedResponse(
    message: String,
    val code: String? = null,
    val offline: Boolean = false,
    cause: Throwable? = null,
) : Exception(message, cause)

/** A row of the local spots table. */
data class SpotQuery(
    val id: Long,
    val lat: Double,
    val lng: Double,
    val createdAt: Long,
    val uses: Int,
    val releases: Int,
    val lastReleasedAt: Long?,
    val lastOccupiedAt: Long?,
    val street: String?,
    val remoteId: String?,
    val occupiedByApp: Boolean,
)

/** A row of the local sessions table: one time the user parked. */
data class SharedSpot(
    val id: Long,
    val spotId: Long,
    val lat: Double,
    val lng: Double,
    val accuracyM: Float,
    val parkedAt: Long,
    val leftAt: Long?,
    val meterMinutes: Int?,
    val remoteParkingId: String?,
) {
    fun isShared(): Boolean = remoteParkingId != null
}

data class GeoPoint(val lat: Double, val lng: Double)

data class BoundingBox2(val minLat: Double, val maxLat: Double, val minLng: Double, val maxLng: Double)

data class NearbyResult(val newestUpdate: Instant?, val seenIds: Set<String>, val complete: Boolean)

data class ShareResult(val saved: SharedSpot, val message: String?)

/** Respuesta del ocupante a "¿te vas?"; wire es el texto que viaja al servidor. */
enum class AskAnswer(val wire: String) {
    YES("yes"),
    NO("no");

    companion object {
        fun fromWire(wire: String?): AskAnswer? = entries.firstOrNull { it.wire == wire }
    }
}

/** Una pregunta hecha al ocupante de la plaza local spotId, con su respuesta si ya la hay. */
data class LeaveAsk(
    val id: String,
    val spotId: Long,
    val askedAt: Long,
    val answer: AskAnswer?,
    val answeredAt: Long?,
)
