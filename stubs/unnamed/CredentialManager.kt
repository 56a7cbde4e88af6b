/*
 * Stand-in for the device's Google sign-in (Credential Manager and Google ID), which is not
 * rebuilt here. The account comes from the setting hueco.google.account (a system property); with
 * none set, getCredential throws NoCredentialException, as a phone without a Google account does.
 * The ID token it hands back is an unsigned JWT-shaped text whose payload carries the account and
 * the nonce it was given, so the Supabase replacement can check it against the raw nonce.
 */
package unnamed

import android.content.Context
import android.os.Bundle
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

class GoogleIdOption(val nonce: String)

class CredentialRequest(val credentialOptions: List<GoogleIdOption>)

open class Credential(val type: String, val data: Bundle)

class GoogleIdCredential(data: Bundle) :
    Credential("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", data)

class GetCredentialResponse(val credential: Credential)

open class GetCredentialException(val type: String, message: String?) : Exception(message)

class GetCredentialCancellationException(message: String? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_USER_CANCELED", message)

class NoCredentialException(message: String? = null) :
    GetCredentialException("android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL", message)

class GoogleIdTokenParsingException(cause: Throwable) : Exception(cause)

class CredentialManager {
    fun getCredential(context: Context, request: CredentialRequest): GetCredentialResponse {
        val account = System.getProperty("hueco.google.account")?.takeIf { it.isNotBlank() }
            ?: throw NoCredentialException("No credentials available")
        val payload = JSONObject()
            .put("sub", UUID.nameUUIDFromBytes(account.toByteArray()).toString())
            .put("email", account)
            .put("nonce", request.credentialOptions.first().nonce)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val idToken = listOf("""{"alg":"none"}""", payload.toString(), "")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        val data = Bundle()
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID", account)
        data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN", idToken)
        return GetCredentialResponse(GoogleIdCredential(data))
    }
}
