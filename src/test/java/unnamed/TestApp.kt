/*
 * Sets up a test run. The server starts first, so its url can go into a system property before
 * MainActivity is built. hueco.google.account is cleared, so the sign-in stub throws
 * NoCredentialException until signIn sets an account.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** Starts the Supabase replacement, points the settings at it and launches the app's start. */
class TestApp {
    val server = SupabaseServer().start()
    val app: MainActivity

    init {
        System.setProperty("hueco.supabase.url", server.url)
        System.setProperty("hueco.supabase.key", "test-key")
        System.setProperty("hueco.push.token", "push-1")
        System.clearProperty("hueco.google.account")
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    fun signIn(account: String): String = runBlocking {
        System.setProperty("hueco.google.account", account)
        // After sign-in, the cast on the next line throws ClassCastException if the auth state is
        // not SignedInState.
        app.authRepository.signInWithGoogle(app)
        (app.authRepository.authStateFlow.value as SignedInState).user.id
    }

    fun switchTo(account: String): String = runBlocking {
        app.authRepository.restoreSession()
        signIn(account)
    }

    fun spots(): List<SpotQuery> = TaskDispatcher(21).apply(app.repository.database.connection) as List<SpotQuery>
}
