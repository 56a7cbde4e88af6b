/*
 * Keeps parking spots in step between the local Room store reached through SpotRepository and the
 * remote SpotApi, and saves locally whenever the remote side is not configured, has no session or
 * rejects a call. Sharing a spot posts it remotely and records the server's copy. Leaving a spot
 * confirms it locally first, and a failed remote leave sets the "pending_remote_leave" preference,
 * which flushPendingLeave retries at the start of every nearby sync. Nearby syncs run one at a
 * time and reuse the last fetched box for delta fetches while the user stays close. Push
 * registration is cached in preferences under a "userId token" key.
 */
package unnamed

import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import androidx.room.withTransaction
import java.time.Instant
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HuecoSyncManager(
    private val repository: SpotRepository,
    private val authRepository: AuthRepository,
    private val remote: SpotApi,
    private val prefs: SharedPreferences,
    private val authClient: AuthClient
) {
    /**
     * Serialises syncNearbySpots, so concurrent callers cannot interleave flushPendingLeave or
     * updates to the last box, location and sync-time fields.
     */
    private val mutex = Mutex()

    /** Centro de la última búsqueda: si el usuario se mueve más de 1.2 km, se vuelve a preguntar. */
    private var lastLocation: GeoPoint? = null
    /**
     * Box last fetched in full around lastLocation; delta fetches reuse it instead of building a
     * new one.
     */
    private var lastBounds: BoundingBox2? = null
    /**
     * Epoch millis when lastBounds was built; the box counts as fresh for 15 minutes after this.
     */
    private var lastLocationTime: Long = 0L
    /**
     * Newest updatedAt seen in a fetch; delta fetches ask for changes since this minus 30 seconds.
     */
    private var lastSyncTime: Instant? = null
    /**
     * Read only by the push-registration code; the nearby sync calls System.currentTimeMillis
     * directly.
     */
    private val clock: () -> Long = { System.currentTimeMillis() }

    companion object {
        /**
         * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
         */
        private val PUSH_REFRESH_MS = 7L * 24 * 60 * 60 * 1000

        /**
         * Traduce un fallo remoto al mensaje que se le enseña a la persona: demasiados
         * aparcamientos seguidos y la sesión caducada tienen su propio aviso; el resto se
         * trata como "Sin conexión".
         */
        @JvmStatic
        fun errorMessageFor(e: Exception): String = when {
            // Checked in order, so a RejectedResponse with "too_many" wins; an AuthException with
            // a null code falls through to the offline message.
            e is RejectedResponse && e.code == "too_many" -> "Has registrado muchos aparcamientos seguidos: este se guarda solo en tu móvil."
            e is AuthException && e.code != null -> "Tu sesión ha caducado: este hueco se guarda solo en tu móvil."
            else -> "Sin conexión: este hueco se guarda solo en tu móvil."
        }
    }

    /**
     * Every failure path still saves the spot with parkLocally; the message is null when nothing
     * needs telling.
     */
    suspend fun shareSpot(lat: Double, lng: Double, accuracy: Float, durationMinutes: Int?): ShareResult {
        if (!remote.isConfigured) {
            val savedLocally = repository.parkLocally(lat, lng, accuracy, durationMinutes)
            return ShareResult(savedLocally, null)
        }

        // A null token means signed out and saves locally without a message; an AuthException
        // saves locally with the session or offline text.
        val token = try {
            authRepository.getAccessToken()
        } catch (e: AuthException) {
            val savedLocally = repository.parkLocally(lat, lng, accuracy, durationMinutes)
            return ShareResult(savedLocally, errorMessageFor(e))
        } ?: run {
            val savedLocally = repository.parkLocally(lat, lng, accuracy, durationMinutes)
            return ShareResult(savedLocally, null)
        }

        try {
            val shared = try {
                // On "already_parked" the old remote spot is left, its returned state is stored,
                // and the park is retried once; a second rejection reaches the outer catch.
                remote.park(token, lat, lng, accuracy, durationMinutes)
            } catch (e: RejectedResponse) {
                // Si el servidor aún tiene un aparcamiento nuestro, se deja primero y se vuelve a intentar.
                if (e.code != "already_parked") throw e
                remote.leaveSpot(token)?.let { repository.storeSpots(listOf(it)) }
                remote.park(token, lat, lng, accuracy, durationMinutes)
            }
            // A successful park supersedes any leave still owed from sendLeave, so the retry flag
            // read by flushPendingLeave is dropped.
            prefs.edit { putBoolean("pending_remote_leave", false) }
            val saved = repository.database.withTransaction {
                repository.dao.insertShared(shared, lat, lng, accuracy, durationMinutes)
            }
            return ShareResult(saved, null)
        } catch (e: RejectedResponse) {
            Log.w("HuecoSync", "park not shared: ${e.code ?: e.message}")
            val savedLocally = repository.parkLocally(lat, lng, accuracy, durationMinutes)
            return ShareResult(savedLocally, errorMessageFor(e))
        }
    }

    /**
     * Sends the wire form of the answer to the server's leave asks; with no session it throws a
     * RejectedResponse carrying the expired-session text.
     */
    suspend fun parkSpot(spot: SharedSpot, answer: AskAnswer) {
        val token = refreshSession()
            ?: throw RejectedResponse("Tu sesión ha caducado. Vuelve a entrar con Google.")
        remote.answerLeaveAsks(token, answer.wire)
    }

    /**
     * Needs the spot's remoteId; the remote answer is turned into a LeaveAsk tied to the local
     * spot id.
     */
    suspend fun askForSpot(spot: SpotQuery): LeaveAsk {
        val spotId = spot.remoteId ?: throw RejectedResponse("Aquí no hay nadie de Hueco a quien preguntar.")
        val token = refreshSession()
            ?: throw RejectedResponse("Entra con Google para preguntar.", code = "not_signed_in")
        return try {
            val pregunta = remote.askLeaving(token, spotId)
            LeaveAsk(
                pregunta.id,
                spot.id,
                pregunta.createdAt,
                AskAnswer.fromWire(pregunta.answer),
                pregunta.answeredAt
            )
        } catch (e: RejectedResponse) {
            // The offline flag is checked before any code, so an offline failure always gets the
            // connection text.
            val detalle = when {
                e.offline -> "Sin conexión. Inténtalo en un momento."
                e.code == "nobody_parked" -> "Ya no hay nadie de Hueco aparcado aquí."
                e.code == "own_spot" -> "Es tu propio coche."
                e.code == "too_many" -> "Ya se ha preguntado mucho. Espera unos minutos."
                e.code == "not_signed_in" -> "Entra con Google para preguntar."
                else -> "No se ha podido enviar la pregunta."
            }
            // Rethrows with a readable message while keeping the original code, offline flag and
            // cause for callers.
            throw RejectedResponse(detalle, e.code, e.offline, e)
        }
    }

    /**
     * Returns the input unchanged when signed out or when the server has no such ask; otherwise
     * only answer and answeredAt are refreshed.
     */
    suspend fun refreshSpot(ask: LeaveAsk): LeaveAsk {
        val token = refreshSession() ?: return ask
        val ultima = remote.getLeaveAsk(token, ask.id) ?: return ask
        return ask.copy(
            answer = AskAnswer.fromWire(ultima.answer),
            answeredAt = ultima.answeredAt
        )
    }

    // Registra el token de push; con el mismo usuario y token se renueva como mucho una vez por semana.
    suspend fun registerPush(): Boolean {
        if (!remote.isConfigured) return false
        // Registration needs a signed-in user id and a push token; without either it reports
        // false.
        val id = (authRepository.authStateFlow.value as? SignedInState)?.user?.id ?: return false
        val token = authClient.getPushToken() ?: return false
        val identidad = "$id $token"
        val yaRegistrado = prefs.getString("push_registration", null) == identidad
        // For example, a matching registration made 3 days ago returns true with no call, while
        // one made 8 days ago is sent again.
        if (yaRegistrado && clock() - prefs.getLong("push_registered_at", 0L) < PUSH_REFRESH_MS) {
            return true
        }
        return try {
            // A missing session returns false without touching the cache; an AuthException arrives
            // here as a RejectedResponse and is caught below.
            remote.registerPushToken(refreshSession() ?: return false, token)
            prefs.edit {
                putString("push_registration", identidad)
                putLong("push_registered_at", clock())
            }
            true
        } catch (e: RejectedResponse) {
            Log.w("HuecoSync", "push not registered: ${e.code ?: e.message}")
            // After a failure it reports true only if this same user and token were already
            // registered.
            yaRegistrado
        }
    }

    suspend fun unregisterPush() {
        // The cached registration is removed before the remote call, so a failed unregister is
        // only logged and not retried.
        val dispositivo = prefs.getString("push_registration", null) ?: return
        prefs.edit {
            remove("push_registration")
            remove("push_registered_at")
        }
        try {
            val token = refreshSession() ?: return
            // Passes the text after the first space of the cached key, which is the push token
            // written by registerPush.
            remote.unregisterPushToken(token, dispositivo.substringAfter(' '))
        } catch (e: Throwable) {
            Log.w("HuecoSync", "push not unregistered: ${e.message}")
        }
    }

    suspend fun sendLeave(): SharedSpot? {
        // Reading the own spot and confirming the leave share one transaction; with no own spot it
        // returns null.
        val own = repository.database.withTransaction {
            repository.dao.getOwnSpot().also { repository.dao.confirmLeave() }
        } ?: return null
        // A spot that was never shared has nothing to tell the server.
        if (!own.isShared()) return own

        try {
            val token = authRepository.getAccessToken()
                ?: throw RejectedResponse("Signed out", code = "not_signed_in")
            remote.leaveSpot(token)?.let { repository.storeSpots(listOf(it)) }
        } catch (e: Exception) {
            Log.w("HuecoSync", "leave not sent yet: ${e.message}")
            // Any failure, including being signed out, marks the leave for flushPendingLeave to
            // send later.
            prefs.edit { putBoolean("pending_remote_leave", true) }
        }
        return own
    }

    suspend fun flushPendingLeave() {
        if (!prefs.getBoolean("pending_remote_leave", false)) return
        val own = repository.dao.getOwnSpot()
        // If the own spot is shared again, the owed leave is not sent and the flag stays set.
        if (own != null && own.isShared()) return

        // Token or network failures return quietly with the flag still set; it is cleared only
        // after leaveSpot succeeds and its result is stored.
        val token = runCatching { authRepository.getAccessToken() }.getOrNull() ?: return
        runCatching { remote.leaveSpot(token) }
            .onSuccess { it?.let { confirmed -> repository.storeSpots(listOf(confirmed)) } }
            .onSuccess { prefs.edit { putBoolean("pending_remote_leave", false) } }
    }

    suspend fun reportSpot(spot: SpotQuery, calle: String) {
        val spotId = spot.remoteId ?: return
        // Failures are swallowed: the street is best-effort and nothing is retried.
        val token = runCatching { refreshSession() }.getOrNull() ?: return
        runCatching { remote.setSpotStreet(token, spotId, calle) }
    }

    suspend fun lookupSpotOwner(spot: SharedSpot): List<String> {
        val parkingId = spot.remoteParkingId ?: return emptyList()
        val token = refreshSession() ?: return emptyList()
        return remote.listAskIds(token, parkingId)
    }

    /**
     * Returns null when signed out; an AuthException becomes a RejectedResponse, marked offline
     * when it has no code.
     */
    suspend fun refreshSession(): String? {
        return try {
            authRepository.getAccessToken()
        } catch (e: AuthException) {
            throw RejectedResponse(
                e.message ?: "No se ha podido renovar la sesión.",
                offline = e.code == null,
                cause = e
            )
        }
    }

    suspend fun syncNearbySpots(location: GeoPoint) {
        if (!remote.isConfigured) return
        mutex.withLock {
            // Any owed leave is sent under the lock before nearby spots are fetched.
            flushPendingLeave()

            // Si hay un encuadre de hace menos de 15 min y seguimos a 1.2 km o menos de donde se
            // miró, basta con pedir lo que ha cambiado desde la última vez.
            val waypoint = lastLocation
            val encuadre = lastBounds
            // Fifteen minutes is 900,000 ms.
            val recienteEnTiempo = System.currentTimeMillis() - lastLocationTime <= 15 * 60_000L
            var cubierto = false
            if (encuadre != null && waypoint != null && recienteEnTiempo) {
                // Distancia haversine, en metros.
                val dLat = Math.toRadians(location.lat - waypoint.lat)
                val dLng = Math.toRadians(location.lng - waypoint.lng)
                val medio = sin(dLat / 2.0) * sin(dLat / 2.0) +
                    cos(Math.toRadians(waypoint.lat)) * cos(Math.toRadians(location.lat)) *
                    sin(dLng / 2.0) * sin(dLng / 2.0)
                // 1.2742E7 m is twice the Earth's mean radius, giving 2R·asin(√a); for example,
                // moving 0.01° of latitude is about 1,112 m and still counts as covered.
                val salto = asin(sqrt(medio)) * 1.2742E7
                if (!(salto > 1_200.0)) {
                    // The 30-second overlap refetches a little earlier than the last newest
                    // update.
                    val desde = lastSyncTime?.minusSeconds(30)
                    val actualizadoHasta = fetchNearbySpots(encuadre, desde)
                        .newestUpdate
                    if (actualizadoHasta != null) {
                        val anterior = lastSyncTime
                        // lastSyncTime only moves forward.
                        if (anterior == null || actualizadoHasta > anterior) lastSyncTime = actualizadoHasta
                    }
                    cubierto = true
                }
            }

            if (!cubierto) {
                // Encuadre nuevo de unos 2.5 km alrededor; los huecos cercanos solo se sustituyen
                // si la lista llegó entera.
                val margenLat = 2_500.0 / 111_320.0
                val margenLng = 2_500.0 /
                    (cos(Math.toRadians(location.lat)) * 111_320.0).coerceAtLeast(1.0)
                val bounds = BoundingBox2(
                    minLat = location.lat - margenLat,
                    maxLat = location.lat + margenLat,
                    minLng = location.lng - margenLng,
                    maxLng = location.lng + margenLng
                )
                val resultado = fetchNearbySpots(bounds, null)
                // A partial list would make replaceNearby drop spots that were simply not fetched,
                // so it is skipped.
                if (resultado.complete) {
                    repository.database.withTransaction {
                        repository.dao.replaceNearby(bounds, resultado.seenIds)
                    }
                }
                // This can become null when the box returned no spots, making the next delta fetch
                // unbounded in time.
                lastSyncTime = resultado.newestUpdate
                lastBounds = bounds
                lastLocation = location
                lastLocationTime = System.currentTimeMillis()
            }
        }
    }

    // Pide el encuadre en páginas de 1000, como mucho 20; si la última llega llena, el
    // resultado no se da por completo.
    suspend fun fetchNearbySpots(bounds: BoundingBox2, cambiadosDesde: Instant?): NearbyResult {
        // Each page is stored at once, and the ids seen and the newest updatedAt are collected
        // across all pages.
        val vistos = HashSet<String>()
        var masReciente: Instant? = null
        var pagina = 0
        var desplazamiento = 0
        var esperado: Int
        do {
            val paginaActual = remote.listSpots(bounds, cambiadosDesde, desplazamiento)
            esperado = paginaActual.size
            if (esperado > 0) {
                repository.storeSpots(paginaActual)
                vistos += paginaActual.map { it.id }
                masReciente = maxOf(masReciente ?: paginaActual.maxOf { it.updatedAt }, paginaActual.maxOf { it.updatedAt })
            }
            desplazamiento += esperado
            pagina++
        } while (esperado >= 1000 && pagina < 20)
        return NearbyResult(masReciente, vistos, esperado < 1000)
    }
}
