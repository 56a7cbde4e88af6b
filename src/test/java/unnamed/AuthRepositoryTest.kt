/*
 * Robolectric tests that drive the app's auth repository against the TestApp server, checking
 * three things together: the published auth state, the stored session and the server's records.
 * Each test signs in through the helper. It then edits the stored expiry, the server URL system
 * property or the session to reach one branch. The server is stopped after each test. The failure
 * helper catches the expected exception so that its message, code or status can be checked.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val t = TestApp()
    private val auth = t.app.authRepository
    private val store = SessionStore(t.app)

    @After
    fun stop() = t.server.stop()

    /**
     * Runs block and returns what it throws if that is an E. Any other exception is rethrown, and
     * a block that returns normally fails the test. JUnit's fail is declared void, so the final
     * throw lets the function end without a value.
     */
    private inline fun <reified E : Exception> failure(block: () -> Unit): E {
        try {
            block()
        } catch (e: Exception) {
            if (e is E) return e
            throw e
        }
        fail("no ${E::class.simpleName}")
        throw AssertionError()
    }

    @Test
    fun signInPublishesTheUserAndGivesItsToken() = runBlocking {
        assertEquals(SignedOutState, auth.authStateFlow.value)
        val id = t.signIn("ana@example.com")
        assertEquals(SignedInState(User(id)), auth.authStateFlow.value)
        assertEquals(store.load()!!.accessToken, auth.getAccessToken())
    }

    @Test
    fun signInWithoutGoogleAccountPutsTheStateBack() = runBlocking {
        val e = failure<AuthException> { auth.signInWithGoogle(t.app) }
        assertEquals("No hay ninguna cuenta de Google en este móvil.", e.message)
        assertEquals(SignedOutState, auth.authStateFlow.value)
    }

    @Test
    fun tokenIsRenewedNearExpiryAndDroppedWhenRefused() = runBlocking {
        t.signIn("ana@example.com")
        val old = store.load()!!
        // expiresAt is kept in seconds, so now is too. With 90 seconds left, the old token is
        // still handed out. With 30 left, getAccessToken fetches a new token and stores it.
        val now = System.currentTimeMillis() / 1000
        store.save(old.copy(expiresAt = now + 90))
        assertEquals(old.accessToken, auth.getAccessToken())

        store.save(old.copy(expiresAt = now + 30))
        val renewed = auth.getAccessToken()
        assertNotEquals(old.accessToken, renewed)
        assertEquals(renewed, store.load()!!.accessToken)

        // Offline: the session stays.
        val stale = store.load()!!.copy(expiresAt = now + 30)
        store.save(stale)
        // Nothing answers at this address, so the refresh fails without an HTTP status. The code
        // is null, and the stored session and the signed-in state are both kept.
        System.setProperty("hueco.supabase.url", "http://127.0.0.1:1")
        assertNull(failure<AuthException> { auth.getAccessToken() }.code)
        assertEquals(stale, store.load())
        assertTrue(auth.authStateFlow.value is SignedInState)

        // The used refresh token is refused with 400: the session goes.
        System.setProperty("hueco.supabase.url", t.server.url)
        // Saving old again brings back a refresh token that was already exchanged for renewed. The
        // server refuses it with 400, and the repository then drops the session and signs out.
        store.save(old.copy(expiresAt = now + 30))
        assertEquals(400, failure<AuthException> { auth.getAccessToken() }.statusCode)
        assertNull(store.load())
        assertEquals(SignedOutState, auth.authStateFlow.value)
        assertNull(auth.getAccessToken())
    }

    @Test
    fun signOutClearsLocallyAndOnTheServer() = runBlocking {
        t.signIn("ana@example.com")
        val session = store.load()!!
        // After sign-in, restoreSession leaves the state signed out and the store empty. The old
        // refresh token is then refused by the server with 400, so the session is gone there too.
        auth.restoreSession()
        assertEquals(SignedOutState, auth.authStateFlow.value)
        assertNull(store.load())
        assertEquals(400, failure<AuthException> { AuthClient().refreshSession(session.refreshToken) }.statusCode)
    }

    @Test
    fun deleteAccountRemovesTheUser() = runBlocking {
        t.signIn("ana@example.com")
        assertEquals(1, t.server.userCount())
        auth.deleteAccount()
        assertEquals(0, t.server.userCount())
        assertEquals(SignedOutState, auth.authStateFlow.value)
        // A second delete finds no open session and fails with this message.
        assertEquals("No hay ninguna sesión abierta.", failure<AuthException> { auth.deleteAccount() }.message)
    }
}
