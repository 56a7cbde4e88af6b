/*
 * Keeps the app's sign-in state for a Google account exchanged for a server session, and publishes
 * it as a read-only state flow. Sign-in gets a Google ID token bound to a hashed random nonce,
 * trades it with the raw nonce through AuthClient for a Session, and saves that in SessionStore.
 * Later calls load the saved session and renew it through refreshSessionIfNeeded when it is within
 * a minute of expiry. Each public method that changes the session also sets authState, so
 * collectors of authStateFlow see the loading, signed-in, signed-out or not-configured state.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Objects
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class AuthRepository(context: Context) {
    /**
     * The persisted session lives here; authState is only derived from it at construction and is
     * set by hand after that.
     */
    private val sessionStore = SessionStore(context)

    // Si falta alguno de los valores de configuración, el inicio de sesión queda desactivado.
    private val configured = !"https://project.example".isBlank() &&
        !"YOUR_SUPABASE_PUBLISHABLE_KEY".isBlank() &&
        !"YOUR_GOOGLE_WEB_CLIENT_ID".isBlank()

    private val authClient = AuthClient()

    /**
     * The initial state is chosen without any network call: not-configured wins over a saved
     * session, and a saved session shows as signed in even if its token has already expired, since
     * renewal only happens in later calls.
     */
    private val authState = MutableStateFlow(
        when {
            !configured -> NotConfiguredState
            else -> {
                val stored = sessionStore.load()
                if (stored != null) SignedInState(stored.user) else SignedOutState
            }
        }
    )

    val authStateFlow = authState.asStateFlow()

    /**
     * In this class only getAccessToken takes this lock.
     */
    private val sessionLock = Mutex()

    /**
     * Devuelve un access token para peticiones autenticadas, renovándolo si el guardado está
     * a punto de expirar. [null] cuando el inicio de sesión no está configurado o no hay
     * ninguna sesión abierta. Si la renovación se rechaza con 400, 401 o 403, la sesión
     * almacenada se borra.
     */
    suspend fun getAccessToken(): String? {
        if (!configured) return null
        // The lock is held across the load and any refresh, so a second caller reads the store
        // only after the first has finished and saved a renewed session, instead of refreshing the
        // same refresh token twice.
        sessionLock.lock()
        try {
            val session = sessionStore.load() ?: return null
            try {
                return refreshSessionIfNeeded(session)
            } catch (e: AuthException) {
                // Only these status codes drop the session; any other failure, such as a network
                // error, leaves the session and the state as they were, and the exception is
                // rethrown in both cases.
                if (e.statusCode in fatalStatusCodes) {
                    sessionStore.clear()
                    authState.value = SignedOutState
                }
                throw e
            }
        } finally {
            sessionLock.unlock()
        }
    }

    suspend fun deleteAccount() {
        val stored = sessionStore.load()
            ?: throw AuthException("No hay ninguna sesión abierta.")
        // If refreshing or deleting fails, the state goes back to signed in with the stored user
        // and the stored session is kept; it is cleared only after deleteUser returns.
        authState.value = LoadingState
        try {
            val accessToken = refreshSessionIfNeeded(stored)
            authClient.deleteUser(accessToken)
        } catch (e: Exception) {
            authState.value = SignedInState(stored.user)
            throw e
        }
        sessionStore.clear()
        authState.value = SignedOutState
    }

    private suspend fun refreshSessionIfNeeded(session: Session): String {
        val nowSeconds = System.currentTimeMillis() / 1000
        // expiresAt and nowSeconds are both in seconds: with expiresAt = now + 90 the stored token
        // is returned as is, with expiresAt = now + 30 it is renewed.
        if (session.expiresAt - nowSeconds > 60) return session.accessToken
        val renewed = authClient.refreshSession(session.refreshToken)
        // The renewed session is saved before returning, so the next load sees the new tokens;
        // authState is not touched here.
        sessionStore.save(renewed)
        return renewed.accessToken
    }

    /**
     * Pide una credencial de Google con el nonce dado y devuelve su ID token.
     * Los fallos se lanzan como AuthException con un mensaje para el usuario.
     */
    suspend fun fetchGoogleCredential(context: Context, nonce: String): String {
        val request = CredentialRequest(listOf(GoogleIdOption(nonce)))

        val response = try {
            CredentialManager().getCredential(context, request)
        } catch (e: GetCredentialCancellationException) {
            throw AuthException("Has cancelado el inicio de sesión.", e)
        } catch (e: NoCredentialException) {
            throw AuthException("No hay ninguna cuenta de Google en este móvil.", e)
        } catch (e: GetCredentialException) {
            throw AuthException("Google no ha podido iniciar sesión: ${e.message ?: e.type}", e)
        }

        val credential = response.credential
        if (credential !is GoogleIdCredential ||
            credential.type != "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        ) {
            throw AuthException("Google ha devuelto una credencial que la app no reconoce.")
        }
        val data = credential.data
        val googleCredential = try {
            val id = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID")
            val idToken = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN")
            val displayName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME")
            val familyName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME")
            val givenName = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME")
            // API 33 and later use the typed getParcelable; older versions fall back to the
            // deprecated untyped call.
            val profilePictureUri = if (Build.VERSION.SDK_INT >= 33) {
                data.getParcelable(
                    "com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI",
                    Uri::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                data.getParcelable<Uri>("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI")
            }
            val phoneNumber = data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PHONE_NUMBER")
            // Only id and idToken are required; a missing one throws here and is rewrapped below
            // as GoogleIdTokenParsingException, while the other fields may stay null.
            GoogleIdTokenCredential(
                Objects.requireNonNull(id),
                Objects.requireNonNull(idToken),
                displayName,
                familyName,
                givenName,
                profilePictureUri,
                phoneNumber
            )
        } catch (e: Exception) {
            throw GoogleIdTokenParsingException(e)
        }
        return googleCredential.idToken
    }

    suspend fun signInWithGoogle(context: Context) {
        if (!configured) throw AuthException("El inicio de sesión aún no está configurado en esta versión.")
        // Kept so that any failure, including a user cancellation, puts back whatever state was
        // shown before loading.
        val previous = authState.value
        authState.value = LoadingState
        try {
            // 32 random bytes give a 43-character URL-safe Base64 nonce; its SHA-256 is 32 bytes,
            // or 64 lowercase hex characters.
            val randomBytes = ByteArray(32)
            SecureRandom().nextBytes(randomBytes)
            val rawNonce = Base64.encodeToString(
                randomBytes,
                Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            )
            val digest = MessageDigest.getInstance("SHA-256").digest(rawNonce.toByteArray(Charsets.UTF_8))
            // Google recibe el hash del nonce en hexadecimal; el servidor, el nonce original.
            val hashedNonce = digest.joinToString("") { "%02x".format(it) }
            val idToken = fetchGoogleCredential(context, hashedNonce)
            val session = authClient.signInWithIdToken(idToken, rawNonce)
            sessionStore.save(session)
            authState.value = SignedInState(session.user)
        } catch (e: Exception) {
            authState.value = previous
            throw e
        }
    }

    suspend fun restoreSession() {
        val stored = sessionStore.load()
        // Local sign-out happens first and does not depend on the server: the store is cleared and
        // the state is set before the network call, so an offline device still ends up signed out.
        sessionStore.clear()
        authState.value = if (configured) SignedOutState else NotConfiguredState
        if (stored == null) return
        try {
            // The server call uses the stored tokens, renewed first if they are close to expiry.
            val accessToken = refreshSessionIfNeeded(stored)
            authClient.signOut(accessToken)
        } catch (ignored: Throwable) {
            // Los fallos al cerrar la sesión en el servidor se ignoran.
        }
    }

    private companion object {
        /**
         * Statuses that getAccessToken treats as a rejected session.
         */
        val fatalStatusCodes = setOf(
            400, 401, 403
        )
    }
}
