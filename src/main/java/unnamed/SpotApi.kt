/*
 * Wraps the Supabase REST and RPC endpoints for shared parking spots: a paged bounding-box read of
 * spots, and RPC calls to park, ask or answer whether an occupant is leaving, leave a spot, manage
 * push tokens and set a street name. Every request goes through rpcCall, which builds the URL from
 * BuildConfig, sends an optional JSON body, returns the response text on any 2xx status and throws
 * a RejectedResponse otherwise. The companion parsers turn the JSON rows into ParkingSpot and
 * LeaveAsk objects. They convert timestamps to epoch milliseconds, except updatedAt, which stays
 * an Instant.
 */
package unnamed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente de la API REST de Supabase. Todas las llamadas son suspendidas y se ejecutan
 * en Dispatchers.IO.
 */
class SpotApi {

    /**
     * True only when both the base URL and the key are non-blank after whitespace is ignored.
     */
    val isConfigured: Boolean = !BuildConfig.SUPABASE_URL.isBlank() &&
        !BuildConfig.SUPABASE_KEY.isBlank()

    /**
     * Lee las plazas que caen en el recuadro indicado, sólo las modificadas después de
     * [updatedSince] si se da, en páginas de 1000 ordenadas por updated_at.
     */
    @Suppress("UnsafeCallOnNullableType")
    suspend fun listSpots(box: BoundingBox2, updatedSince: Instant?, offset: Int): List<ParkingSpot> {
        // Uses PostgREST filter syntax, and gte/lte make the box inclusive on every edge. Ordering
        // by updated_at and then id keeps rows with equal timestamps in a fixed order. Offset
        // counts rows, so the next page starts at offset + 1000.
        val query = buildString {
            append("/rest/v1/spots?select=*")
            append("&lat=gte.${box.minLat}&lat=lte.${box.maxLat}")
            append("&lng=gte.${box.minLng}&lng=lte.${box.maxLng}")
            if (updatedSince != null) {
                append("&updated_at=gt.")
                // The filter is strictly greater, so a row whose updated_at equals updatedSince is
                // not returned. The ISO-8601 text is URL-encoded so characters such as ':' and '+'
                // survive in the query string.
                append(URLEncoder.encode(updatedSince.toString(), "UTF-8"))
            }
            append("&order=updated_at.asc,id.asc&limit=1000&offset=$offset")
        }
        // No token is passed, so rpcCall sends the project key as the bearer token.
        val arr = JSONArray(get(query))
        return List(arr.length()) { parseSpot(arr.getJSONObject(it)) }
    }

    /** Aparca bajo el usuario y devuelve parking_id, reused y el spot resultante. */
    suspend fun park(
        token: String,
        lat: Double,
        lng: Double,
        accuracyM: Float,
        meterMinutes: Int?,
    ): ParkingResult {
        // A missing meterMinutes is sent as an explicit JSON null instead of leaving the key out.
        val body = JSONObject()
            .put("p_lat", lat)
            .put("p_lng", lng)
            .put("p_accuracy_m", accuracyM.toDouble())
            .put("p_meter_minutes", meterMinutes ?: JSONObject.NULL)
        // getString and getJSONObject throw JSONException when parking_id or spot is absent, while
        // reused falls back to false.
        val json = JSONObject(rpcCall("POST", "/rest/v1/rpc/park", body, token))
        return ParkingResult(
            parkingId = json.getString("parking_id"),
            reused = json.optBoolean("reused"),
            spot = parseSpot(json.getJSONObject("spot")),
        )
    }

    /** Pregunta al ocupante de la plaza si se va; devuelve la consulta creada. */
    suspend fun askLeaving(token: String, spotId: String): LeaveAsk =
        parseLeaveAsk(JSONObject(rpcCall("POST", "/rest/v1/rpc/ask_leaving", JSONObject().put("p_spot", spotId), token)))

    /** Estado de una consulta concreta. */
    @Suppress("UnsafeCallOnNullableType")
    suspend fun getLeaveAsk(token: String, leaveAskId: String): LeaveAsk? {
        val q = "/rest/v1/leave_asks?id=eq.$leaveAskId&select=id,created_at,answer,answered_at"
        val arr = JSONArray(get(q, token))
        // An empty array means no row matched the id, so the result is null rather than an
        // exception.
        return if (arr.length() == 0) null else parseLeaveAsk(arr.getJSONObject(0))
    }

    /** Ids de las consultas sin contestar de un aparcamiento (hasta 20, las más antiguas primero). */
    suspend fun listAskIds(token: String, parkingId: String): List<String> {
        val q = "/rest/v1/leave_asks?parking_id=eq.$parkingId&answer=is.null&select=id" +
            "&order=created_at.asc&limit=20"
        val arr = JSONArray(get(q, token))
        return List(arr.length()) { arr.getJSONObject(it).getString("id") }
    }

    /** Contesta las consultas pendientes; devuelve el número que da el servidor (0 si no es un entero). */
    suspend fun answerLeaveAsks(token: String, answer: String): Int {
        val body = JSONObject().put("p_answer", answer)
        val text = rpcCall("POST", "/rest/v1/rpc/answer_leave_asks", body, token)
        // The body is read as a bare number, so "3" gives 3, while "null" or any JSON object or
        // array gives 0.
        return text.trim().toIntOrNull() ?: 0
    }

    /** Suelta la plaza. Devuelve el spot actualizado, o null si el servidor no devuelve ninguno. */
    @Suppress("UnsafeCallOnNullableType")
    suspend fun leaveSpot(token: String): ParkingSpot? {
        val text = rpcCall("POST", "/rest/v1/rpc/leave_spot", JSONObject(), token)
        // The RPC can answer with an empty body or the JSON literal null, and both mean that no
        // spot was returned.
        if (text.isBlank() || text == "null") return null
        return parseSpot(JSONObject(text).getJSONObject("spot"))
    }

    suspend fun registerPushToken(token: String, pushToken: String) {
        rpcCall("POST", "/rest/v1/rpc/register_push_token", JSONObject().put("p_token", pushToken), token)
    }

    suspend fun unregisterPushToken(token: String, pushToken: String) {
        rpcCall("POST", "/rest/v1/rpc/unregister_push_token", JSONObject().put("p_token", pushToken), token)
    }

    /** Pone la calle al lugar. */
    suspend fun setSpotStreet(token: String, spotId: String, street: String) {
        rpcCall(
            "POST", "/rest/v1/rpc/set_spot_street",
            JSONObject().put("p_spot", spotId).put("p_street", street), token,
        )
    }

    /** Una consulta tal como la guarda el servidor; las horas en milisegundos. */
    data class LeaveAsk(val id: String, val createdAt: Long, val answer: String?, val answeredAt: Long?)

    @Suppress("UnsafeCallOnNullableType")
    private suspend fun rpcCall(method: String, path: String, body: JSONObject?, token: String?): String = try {
        withContext(Dispatchers.IO) {
            // trimEnd stops a base URL ending in '/' from producing "//rest/v1" once the path is
            // appended.
            val url = BuildConfig.SUPABASE_URL.trimEnd('/') + path
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("apikey", BuildConfig.SUPABASE_KEY.trim())
            // When the caller has no user token, the project key doubles as the bearer token.
            connection.setRequestProperty("Authorization", "Bearer ${token ?: BuildConfig.SUPABASE_KEY.trim()}")
            connection.setRequestProperty("accept-profile", "public")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Writing the body sets doOutput first, and the request is only sent when
                // responseCode is read below.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val httpStatus = connection.responseCode
            // On HttpURLConnection, inputStream throws for error statuses, so errorStream is used
            // instead. errorStream may be null, and then the text becomes "".
            val stream = if (httpStatus in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { s -> s.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (httpStatus !in 200..299) {
                // The status check comes after the body is read so that the server's error text
                // can be passed to rejectionResult.
                throw rejectionResult(httpStatus, text)
            }
            text
        }
    } catch (e: IOException) {
        // A connection, write or read that fails is an offline rejection, so callers save locally.
        throw RejectedResponse("Sin conexión con el mapa compartido", offline = true, cause = e)
    }

    private suspend fun get(path: String, token: String? = null): String =
        rpcCall("GET", path, null, token)

    companion object {
        private fun JSONObject.optNonBlankString(key: String): String? {
            // Treats a missing key, a JSON null and a blank string the same way, returning null
            // for all three.
            return if (this.has(key) && !this.isNull(key)) {
                val value = this.getString(key)
                if (value.isBlank()) null else value
            } else {
                null
            }
        }

        // OffsetDateTime.parse requires an offset in the timestamp, and a missing or malformed
        // created_at throws. A blank answered_at, or one that is absent, gives null.
        internal fun parseLeaveAsk(json: JSONObject): LeaveAsk =
            LeaveAsk(
                id = json.getString("id"),
                createdAt = OffsetDateTime.parse(json.getString("created_at")).toInstant().toEpochMilli(),
                answer = json.optNonBlankString("answer"),
                answeredAt = json.optNonBlankString("answered_at")?.let {
                    OffsetDateTime.parse(it).toInstant().toEpochMilli()
                },
            )

        // Fields read with getString, getDouble and getInt throw if they are absent. Street and
        // the two last-event times become null when missing or blank, and occupiedByApp defaults
        // to false.
        private fun parseSpot(json: JSONObject): ParkingSpot {
            val id = json.getString("id")
            val lat = json.getDouble("lat")
            val lng = json.getDouble("lng")
            val street = json.optNonBlankString("street")
            val createdAt = OffsetDateTime.parse(json.getString("created_at")).toInstant().toEpochMilli()
            val uses = json.getInt("uses")
            val releases = json.getInt("releases")
            val lastReleasedAt = json.optNonBlankString("last_released_at")?.let {
                OffsetDateTime.parse(it).toInstant().toEpochMilli()
            }
            val lastOccupiedAt = json.optNonBlankString("last_occupied_at")?.let {
                OffsetDateTime.parse(it).toInstant().toEpochMilli()
            }
            val occupiedByApp = json.optBoolean("occupied_by_app")
            // updatedAt is kept as an Instant, the same type listSpots takes as updatedSince.
            val updatedAt = OffsetDateTime.parse(json.getString("updated_at")).toInstant()
            return ParkingSpot(
                id = id,
                lat = lat,
                lng = lng,
                street = street,
                createdAt = createdAt,
                uses = uses,
                releases = releases,
                lastReleasedAt = lastReleasedAt,
                lastOccupiedAt = lastOccupiedAt,
                occupiedByApp = occupiedByApp,
                updatedAt = updatedAt,
            )
        }

        private fun rejectionResult(code: Int, body: String): RejectedResponse {
            // runCatching turns a non-JSON error body into null instead of an exception. optString
            // returns "" when there is no message key, and the blank check below turns that into
            // null.
            var message = runCatching {
                JSONObject(body).optString("message")
            }.getOrNull()
            if (message.isNullOrBlank()) {
                message = null
            }
            return RejectedResponse(
                message = "El mapa compartido ha rechazado la petición ($code)",
                code = message,
            )
        }
    }
}
