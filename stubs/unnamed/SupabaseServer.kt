/*
 * A small in-memory stand-in for the Supabase auth, REST and RPC endpoints the app calls, for runs
 * and tests on this machine. It serves Google id-token sign-in, refresh and logout, the spots and
 * leave_asks tables with the PostgREST filters SpotApi sends, and the RPCs park, leave_spot,
 * ask_leaving, answer_leave_asks, register/unregister_push_token, set_spot_street and delete_user.
 * All state lives in memory and is lost on stop().
 */
package unnamed

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class SupabaseServer(port: Int = 0) {

    private class ApiError(val status: Int, val body: JSONObject) : Exception()

    private class User(val id: String, val sub: String, val email: String)
    private class Session(val userId: String, val access: String, val refresh: String, val expiresAt: Instant)

    private class Spot(val id: String, val lat: Double, val lng: Double, val createdAt: Instant, var updatedAt: Instant) {
        var street: String? = null
        var uses = 0
        var releases = 0
        var lastReleasedAt: Instant? = null
        var lastOccupiedAt: Instant? = null
        var occupiedByApp = false
    }

    private class Parking(val id: String, val userId: String, val spotId: String, val createdAt: Instant) {
        var ended = false
    }

    private class LeaveAsk(val id: String, val parkingId: String, val askerId: String, val createdAt: Instant) {
        var answer: String? = null
        var answeredAt: Instant? = null
    }

    // Binding here, not in start(), makes url valid as soon as the object exists, even for port 0.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val url: String = "http://127.0.0.1:${server.address.port}"

    private val lock = Any()
    private val random = SecureRandom()
    private val users = HashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val spots = LinkedHashMap<String, Spot>()
    private val parkings = ArrayList<Parking>()
    private val asks = ArrayList<LeaveAsk>()
    private val pushTokens = HashMap<String, MutableSet<String>>()
    private var lastStamp = Instant.EPOCH

    fun start(): SupabaseServer {
        server.createContext("/") { handle(it) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** For tests: the push tokens registered for a user. */
    fun pushTokens(userId: String): Set<String> = synchronized(lock) { pushTokens[userId]?.toSet() ?: emptySet() }

    /** For tests: how many users exist. */
    fun userCount(): Int = synchronized(lock) { users.size }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val (status, text) = try {
            synchronized(lock) { route(ex, path, body) }
        } catch (e: ApiError) {
            e.status to e.body.toString()
        } catch (e: JSONException) {
            badRequest(path).let { it.status to it.body.toString() }
        } catch (e: NumberFormatException) {
            badRequest(path).let { it.status to it.body.toString() }
        } catch (e: RuntimeException) {
            // Any other fault still gets an answer, so the caller sees a status instead of a hang.
            500 to JSONObject().put("message", "internal_error").toString()
        }
        if (text == null) {
            ex.sendResponseHeaders(status, -1)
            ex.close()
            return
        }
        val bytes = text.toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, path: String, text: String): Pair<Int, String?> {
        val auth = path.startsWith("/auth/")
        // Any non-blank apikey header is accepted here, whereas Supabase answers 401 to a key that
        // is not one of the project's keys.
        if (ex.requestHeaders.getFirst("apikey").isNullOrBlank()) {
            throw if (auth) authError(401, "no_api_key", "No API key found in request") else restError(401, "no_api_key")
        }
        val bearer = ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
        val query = parseQuery(ex.requestURI.rawQuery)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val method = ex.requestMethod
        if (method == "POST" && path == "/auth/v1/token") {
            return when (query.firstOrNull { it.first == "grant_type" }?.second) {
                "id_token" -> 200 to signIn(body).toString()
                "refresh_token" -> 200 to refresh(body.optString("refresh_token")).toString()
                else -> throw authError(400, "unsupported_grant_type", "Unsupported grant type")
            }
        }
        if (method == "POST" && path == "/auth/v1/logout") {
            val session = sessions[bearer] ?: throw authError(401, "bad_jwt", "Invalid or ended access token")
            endSession(session)
            return 204 to null
        }
        if (method == "GET" && path == "/rest/v1/spots") {
            return 200 to table(spots.values.map(::spotJson), SPOT_COLUMNS, query).toString()
        }
        if (auth || !(path == "/rest/v1/leave_asks" && method == "GET" || path.startsWith("/rest/v1/rpc/") && method == "POST")) {
            throw restError(404, "not_found")
        }
        val user = sessions[bearer]?.takeIf { it.expiresAt > Instant.now() }?.userId
            ?: throw restError(401, "invalid_token")
        if (path == "/rest/v1/leave_asks") {
            // A user sees the asks they made and the asks made on their own parkings.
            val own = parkings.filter { it.userId == user }.map { it.id }.toSet()
            val rows = asks.filter { it.askerId == user || it.parkingId in own }.map(::askJson)
            return 200 to table(rows, ASK_COLUMNS, query).toString()
        }
        return 200 to when (path.removePrefix("/rest/v1/rpc/")) {
            "park" -> park(user, body)
            "leave_spot" -> openParking(user)?.let { JSONObject().put("spot", spotJson(endParking(it))) }
            "ask_leaving" -> askLeaving(user, body.getString("p_spot"))
            "answer_leave_asks" -> answerAsks(user, body.getString("p_answer"))
            "register_push_token" -> pushTokens.getOrPut(user) { HashSet() }.add(body.getString("p_token")).let { null }
            "unregister_push_token" -> pushTokens[user]?.remove(body.getString("p_token")).let { null }
            "set_spot_street" -> {
                val spot = spots[body.getString("p_spot")] ?: throw restError(400, "unknown_spot")
                spot.street = if (body.isNull("p_street")) null else body.getString("p_street")
                spot.updatedAt = stamp()
                null
            }
            "delete_user" -> deleteUser(user).let { null }
            else -> throw restError(404, "not_found")
        }.toString()
    }

    // ---- auth ----

    private fun signIn(body: JSONObject): JSONObject {
        if (body.optString("provider") != "google") throw authError(400, "validation_failed", "Unsupported provider")
        // Only the payload part is decoded. The token's signature, issuer, audience and expiry are
        // never checked, so an unsigned token passes, whereas Supabase verifies a Google id
        // token's signature and claims before signing in.
        val parts = body.optString("id_token").split('.')
        val payload = try {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } catch (e: Exception) {
            throw authError(400, "bad_jwt", "Malformed id token")
        }
        // The id token carries the hash of the nonce and the request the raw nonce, so a token
        // issued for another sign-in attempt can't be replayed.
        val nonce = body.optString("nonce")
        if (nonce.isEmpty() || payload.optString("nonce") != sha256Hex(nonce)) {
            throw authError(400, "bad_nonce", "Nonces mismatch")
        }
        val sub = payload.optString("sub").ifBlank { throw authError(400, "bad_jwt", "Id token without sub") }
        val user = users.values.firstOrNull { it.sub == sub }
            ?: User(UUID.randomUUID().toString(), sub, payload.optString("email")).also { users[it.id] = it }
        return newSession(user)
    }

    private fun refresh(token: String): JSONObject {
        val old = sessions.values.firstOrNull { it.refresh == token }
            ?: throw authError(400, "refresh_token_not_found", "Invalid Refresh Token")
        endSession(old)
        return newSession(users.getValue(old.userId))
    }

    private fun newSession(user: User): JSONObject {
        val expires = Instant.now().plusSeconds(3600)
        // Both tokens are random base64url strings, not the signed JWTs that Supabase issues, so a
        // client cannot decode a user id or expiry from them.
        val session = Session(user.id, opaqueToken(), opaqueToken(), expires)
        sessions[session.access] = session
        return JSONObject()
            .put("access_token", session.access)
            .put("token_type", "bearer")
            .put("expires_in", 3600)
            .put("expires_at", expires.epochSecond)
            .put("refresh_token", session.refresh)
            .put("user", JSONObject().put("id", user.id).put("email", user.email))
    }

    private fun endSession(session: Session) {
        // Removing the session makes its access token fail at once on every REST path here, after
        // logout and refresh alike. With Supabase, PostgREST checks only the JWT's signature and
        // exp, so an old access token keeps working until it expires.
        sessions.remove(session.access)
    }

    private fun deleteUser(user: String) {
        users.remove(user)
        sessions.values.removeAll { it.userId == user }
        pushTokens.remove(user)
        openParking(user)?.let(::endParking)
    }

    // ---- parking ----

    private fun park(user: String, body: JSONObject): JSONObject {
        val lat = body.getDouble("p_lat")
        val lng = body.getDouble("p_lng")
        if (openParking(user) != null) throw restError(400, "already_parked")
        val now = stamp()
        // Rule: at most 5 parkings started per user in any 10 minutes.
        val since = now.minus(Duration.ofMinutes(10))
        if (parkings.count { it.userId == user && it.createdAt > since } >= 5) throw restError(400, "too_many")
        // A new parking joins the nearest known spot within 15 m, so the same place isn't counted twice.
        val near = spots.values.map { it to distanceM(lat, lng, it.lat, it.lng) }
            .filter { it.second <= 15.0 }.minByOrNull { it.second }?.first
        val spot = near ?: Spot(UUID.randomUUID().toString(), lat, lng, now, now).also { spots[it.id] = it }
        spot.uses++
        spot.lastOccupiedAt = now
        spot.occupiedByApp = true
        spot.updatedAt = now
        val parking = Parking(UUID.randomUUID().toString(), user, spot.id, now).also { parkings.add(it) }
        return JSONObject().put("parking_id", parking.id).put("reused", near != null).put("spot", spotJson(spot))
    }

    private fun openParking(user: String): Parking? = parkings.lastOrNull { it.userId == user && !it.ended }

    private fun endParking(parking: Parking): Spot {
        val now = stamp()
        parking.ended = true
        val spot = spots.getValue(parking.spotId)
        spot.releases++
        spot.lastReleasedAt = now
        spot.occupiedByApp = false
        spot.updatedAt = now
        return spot
    }

    private fun askLeaving(user: String, spotId: String): JSONObject {
        val parking = parkings.lastOrNull { it.spotId == spotId && !it.ended } ?: throw restError(400, "nobody_parked")
        if (parking.userId == user) throw restError(400, "own_spot")
        val now = stamp()
        // Rule: at most 3 asks per user in any 10 minutes.
        val since = now.minus(Duration.ofMinutes(10))
        if (asks.count { it.askerId == user && it.createdAt > since } >= 3) throw restError(400, "too_many")
        val ask = LeaveAsk(UUID.randomUUID().toString(), parking.id, user, now).also { asks.add(it) }
        return select(askJson(ask), listOf("id", "created_at", "answer", "answered_at"))
    }

    private fun answerAsks(user: String, answer: String): Int {
        val parking = openParking(user) ?: return 0
        val open = asks.filter { it.parkingId == parking.id && it.answer == null }
        val now = stamp()
        open.forEach { it.answer = answer; it.answeredAt = now }
        return open.size
    }

    // ---- tables ----

    // Applies the PostgREST parameters SpotApi sends: column=op.value filters (eq, gt, gte, lt,
    // lte, is.null), select, order=col.asc|desc,... and limit/offset.
    private fun table(rows: List<JSONObject>, columns: List<String>, query: List<Pair<String, String>>): JSONArray {
        var result = rows
        var selected = columns
        var order = emptyList<Pair<String, Boolean>>()
        var limit = Int.MAX_VALUE
        var offset = 0
        for ((key, value) in query) {
            when (key) {
                "select" -> selected = if (value == "*") columns else value.split(',').map { checkColumn(it, columns) }
                "order" -> order = value.split(',').map {
                    // The direction is the whole text after the first dot, so
                    // updated_at.desc.nullslast sorts ascending and nullsfirst or nullslast has no
                    // effect, whereas PostgREST honours these modifiers.
                    checkColumn(it.substringBefore('.'), columns) to (it.substringAfter('.', "asc") == "desc")
                }
                "limit" -> limit = value.toInt()
                "offset" -> offset = value.toInt()
                else -> {
                    checkColumn(key, columns)
                    val op = value.substringBefore('.')
                    val arg = value.substringAfter('.')
                    result = result.filter { row ->
                        val c = compare(row.opt(key), arg)
                        if (op != "is" && row.isNull(key)) return@filter false
                        // Only eq, gt, gte, lt, lte and is are read. Other PostgREST operators
                        // such as neq, in or like give 400 bad_filter, and is.true or is.false
                        // matches no row, whereas PostgREST tests booleans with them.
                        when (op) {
                            "eq" -> c == 0
                            "gt" -> c > 0
                            "gte" -> c >= 0
                            "lt" -> c < 0
                            "lte" -> c <= 0
                            "is" -> arg == "null" && row.isNull(key)
                            else -> throw restError(400, "bad_filter")
                        }
                    }
                }
            }
        }
        // compare puts null below every value, so nulls come first when ascending and last when
        // descending. This is the reverse of PostgreSQL's default, followed by PostgREST, of NULLS
        // LAST ascending and NULLS FIRST descending.
        val sorted = result.sortedWith { a, b ->
            order.asSequence().map { (col, desc) -> compare(a.opt(col), b.opt(col)).let { if (desc) -it else it } }
                .firstOrNull { it != 0 } ?: 0
        }
        return JSONArray(sorted.drop(offset).take(limit).map { select(it, selected) })
    }

    private fun checkColumn(name: String, columns: List<String>): String =
        name.also { if (it !in columns) throw restError(400, "unknown_column") }

    private fun select(row: JSONObject, columns: List<String>): JSONObject =
        JSONObject().also { out -> columns.forEach { out.put(it, row.opt(it)) } }

    // Compares as numbers when both sides are numbers, as instants when both are timestamps, else
    // as text; a null sorts first.
    private fun compare(a: Any?, b: Any?): Int {
        val x = a?.takeIf { it != JSONObject.NULL }?.toString()
        val y = b?.takeIf { it != JSONObject.NULL }?.toString()
        if (x == null || y == null) return if (x == y) 0 else if (x == null) -1 else 1
        val dx = x.toDoubleOrNull()
        val dy = y.toDoubleOrNull()
        if (dx != null && dy != null) return dx.compareTo(dy)
        val tx = instantOrNull(x)
        val ty = instantOrNull(y)
        if (tx != null && ty != null) return tx.compareTo(ty)
        return x.compareTo(y)
    }

    private fun instantOrNull(text: String): Instant? =
        if ('T' !in text) null else runCatching { OffsetDateTime.parse(text).toInstant() }.getOrNull()

    private fun spotJson(s: Spot): JSONObject = JSONObject()
        .put("id", s.id)
        .put("lat", s.lat)
        .put("lng", s.lng)
        .put("street", s.street ?: JSONObject.NULL)
        .put("created_at", iso(s.createdAt))
        .put("uses", s.uses)
        .put("releases", s.releases)
        .put("last_released_at", iso(s.lastReleasedAt))
        .put("last_occupied_at", iso(s.lastOccupiedAt))
        .put("occupied_by_app", s.occupiedByApp)
        .put("updated_at", iso(s.updatedAt))

    private fun askJson(a: LeaveAsk): JSONObject = JSONObject()
        .put("id", a.id)
        .put("parking_id", a.parkingId)
        .put("asker_id", a.askerId)
        .put("created_at", iso(a.createdAt))
        .put("answer", a.answer ?: JSONObject.NULL)
        .put("answered_at", iso(a.answeredAt))

    // ---- helpers ----

    // Each change gets a strictly later time, so updated_at=gt.<last seen> never skips a change
    // made in the same clock tick.
    private fun stamp(): Instant {
        val now = Instant.now()
        lastStamp = if (now > lastStamp) now else lastStamp.plusNanos(1)
        return lastStamp
    }

    private fun iso(t: Instant?): Any = t?.let { OffsetDateTime.ofInstant(it, ZoneOffset.UTC).toString() } ?: JSONObject.NULL

    private fun opaqueToken(): String =
        ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(h))
    }

    private fun parseQuery(raw: String?): List<Pair<String, String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }

    private fun restError(status: Int, message: String) = ApiError(status, JSONObject().put("message", message))

    private fun authError(status: Int, code: String, msg: String) =
        ApiError(status, JSONObject().put("error_code", code).put("msg", msg))

    private fun badRequest(path: String) =
        if (path.startsWith("/auth/")) authError(400, "validation_failed", "Invalid request") else restError(400, "bad_request")

    private companion object {
        val SPOT_COLUMNS = listOf(
            "id", "lat", "lng", "street", "created_at", "uses", "releases",
            "last_released_at", "last_occupied_at", "occupied_by_app", "updated_at",
        )
        val ASK_COLUMNS = listOf("id", "parking_id", "asker_id", "created_at", "answer", "answered_at")
    }
}
