/*
 * Talks to the Supabase auth API at BuildConfig.SUPABASE_URL in the way SpotApi does: an ID token
 * traded for a session, refresh, sign-out and account deletion, and the device's push token. An
 * HTTP error becomes an AuthException with the server's message, status and error code; a network
 * failure becomes an AuthException whose code is null.
 */
package unnamed

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class AuthClient {

    suspend fun signInWithIdToken(idToken: String, rawNonce: String): Session {
        val body = JSONObject().put("provider", "google").put("id_token", idToken).put("nonce", rawNonce)
        return parseSession(call("/auth/v1/token?grant_type=id_token", body, null))
    }

    suspend fun refreshSession(refreshToken: String): Session =
        parseSession(call("/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", refreshToken), null))

    suspend fun signOut(accessToken: String) {
        call("/auth/v1/logout", null, accessToken)
    }

    /** La cuenta se borra con una función del servidor, que sólo puede borrar a quien llama. */
    suspend fun deleteUser(accessToken: String) {
        call("/rest/v1/rpc/delete_user", JSONObject(), accessToken)
    }

    /** Token de push del dispositivo, o null si el servicio de push aún no ha dado ninguno. */
    fun getPushToken(): String? = PushTokenSource.currentToken()

    private fun parseSession(json: JSONObject): Session = Session(
        user = User(json.getJSONObject("user").getString("id")),
        accessToken = json.getString("access_token"),
        refreshToken = json.getString("refresh_token"),
        expiresAt = json.getLong("expires_at"),
    )

    private suspend fun call(path: String, body: JSONObject?, accessToken: String?): JSONObject =
        withContext(Dispatchers.IO) {
            val key = BuildConfig.SUPABASE_KEY.trim()
            val (status, text) = try {
                val connection = URL(BuildConfig.SUPABASE_URL.trimEnd('/') + path).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("apikey", key)
                connection.setRequestProperty("Authorization", "Bearer ${accessToken ?: key}")
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write((body ?: JSONObject()).toString().toByteArray()) }
                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                status to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
            } catch (e: IOException) {
                throw AuthException("Sin conexión con el servidor.", e)
            }
            // Error bodies carry error_code and msg; a body that is not JSON leaves both out.
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (status !in 200..299) {
                throw AuthException(
                    json?.optString("msg")?.ifBlank { null } ?: "El servidor ha rechazado la sesión ($status)",
                    statusCode = status,
                    code = json?.optString("error_code")?.ifBlank { null } ?: status.toString(),
                )
            }
            json ?: JSONObject()
        }
}
