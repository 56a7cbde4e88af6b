/*
 * The signed-in user's server session, how it is kept on the device, and the sign-in states that
 * AuthRepository publishes.
 */
package unnamed

import android.content.Context
import org.json.JSONObject

data class User(val id: String)

/** expiresAt en segundos desde epoch, como lo da el servidor. */
data class Session(val user: User, val accessToken: String, val refreshToken: String, val expiresAt: Long)

/**
 * A failed auth call. statusCode is the HTTP status when the server answered; code is the server's
 * error code, and null when the server could not be reached.
 */
class AuthException(
    message: String,
    cause: Throwable? = null,
    val statusCode: Int? = null,
    val code: String? = null,
) : Exception(message, cause)

sealed interface AuthState

data object NotConfiguredState : AuthState

data object SignedOutState : AuthState

data object LoadingState : AuthState

data class SignedInState(val user: User) : AuthState

/** Guarda la sesión en las preferencias de la app, como un JSON bajo una sola clave. */
class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("hueco", Context.MODE_PRIVATE)

    fun load(): Session? {
        val json = JSONObject(prefs.getString("session", null) ?: return null)
        return Session(
            User(json.getString("userId")),
            json.getString("accessToken"),
            json.getString("refreshToken"),
            json.getLong("expiresAt"),
        )
    }

    fun save(session: Session) {
        val json = JSONObject()
            .put("userId", session.user.id)
            .put("accessToken", session.accessToken)
            .put("refreshToken", session.refreshToken)
            .put("expiresAt", session.expiresAt)
        prefs.edit().putString("session", json.toString()).apply()
    }

    fun clear() {
        prefs.edit().remove("session").apply()
    }
}
