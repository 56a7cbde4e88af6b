/*
 * Drives two accounts through one app: ana signs in, shares a spot and registers push; bea syncs
 * spots near it and asks on the first with a remote id; ana looks up pending asks on her own spot,
 * calls parkSpot with YES and then sendLeave; bea refreshes her ask. Results are printed, not
 * asserted, and the finally block stops the server even when a step throws.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start: the Supabase replacement on 127.0.0.1, MainActivity launched, and a few jobs
 * driven through its HuecoSyncManager and AuthRepository as the app's screens would.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun run() = runBlocking {
        val t = TestApp()
        val sync = t.app.syncManager
        try {
            println("Entrar como ana: ${t.signIn("ana@example.com")} -> ${t.app.authRepository.authStateFlow.value}")
            val shared = sync.shareSpot(40.4168, -3.7038, 8f, 30)
            println("Compartir hueco: $shared")
            println("Push registrado: ${sync.registerPush()}")
            t.switchTo("bea@example.com")
            sync.syncNearbySpots(GeoPoint(40.4170, -3.7040))
            // first throws NoSuchElementException when the sync stored no spot with a remote id,
            // which ends the run at this step.
            val spot = t.spots().first { it.remoteId != null }
            println("Huecos cerca: ${t.spots()}")
            val ask = sync.askForSpot(spot)
            println("Preguntar si se va: $ask")
            t.switchTo("ana@example.com")
            val own = t.app.repository.dao.getOwnSpot()!!
            println("Preguntas pendientes: ${sync.lookupSpotOwner(own)}")
            sync.parkSpot(own, AskAnswer.YES)
            println("Dejar el hueco: ${sync.sendLeave()}")
            t.switchTo("bea@example.com")
            println("Respuesta: ${sync.refreshSpot(ask)}")
            t.app.authRepository.restoreSession()
            println("Salir: ${t.app.authRepository.authStateFlow.value}")
        } finally {
            t.server.stop()
        }
    }
}
