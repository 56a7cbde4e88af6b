/*
 * Robolectric tests that run HuecoSyncManager, SpotDao and the TaskDispatcher database tasks
 * against the TestApp server and the app's own SQLite tables. Users are signed in, signed out and
 * switched. The offline branches are reached by pointing the server URL property at an address
 * nothing answers on, or by stopping the server. Each test checks both what the sync calls return
 * and what lands in the spots and sessions tables.
 */
package unnamed

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HuecoSyncManagerTest {
    private val t = TestApp()
    private val sync = t.app.syncManager
    private val dao = t.app.repository.dao
    private val here = GeoPoint(40.4168, -3.7038)

    @After
    fun stop() = t.server.stop()

    /**
     * Every share parks at here with 8 m accuracy and a 30-minute meter.
     */
    private fun share(): ShareResult = runBlocking { sync.shareSpot(here.lat, here.lng, 8f, 30) }

    /**
     * single fails unless exactly one local spot carries a server id.
     */
    private fun sharedSpot(): SpotQuery = t.spots().single { it.remoteId != null }

    /**
     * Returns the message of the RejectedResponse the call must throw. The test fails if the call
     * succeeds or throws another type.
     */
    private fun rejection(block: suspend () -> Unit): String? =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as RejectedResponse).message

    /**
     * A server spot at here's longitude and the given latitude, with one use, no releases and not
     * occupied through the app.
     */
    private fun remoteSpot(id: String, lat: Double) =
        ParkingSpot(id, lat, here.lng, null, 0, 1, 0, null, null, false, Instant.EPOCH)

    @Test
    fun shareSpotStoresTheServersSpotAndHandlesRejections() {
        // Before sign-in, a share is saved only on the phone, with no parking id.
        assertNull(share().saved.remoteParkingId)
        t.signIn("ana@example.com")
        val first = share()
        assertTrue(first.saved.isShared())
        assertEquals(first.saved, dao.getOwnSpot())
        assertEquals(first.saved.spotId, sharedSpot().id)
        // already_parked: the old parking is left and the park retried.
        val second = share()
        assertNull(second.message)
        assertNotEquals(first.saved.remoteParkingId, second.saved.remoteParkingId)
        // These three shares make five accepted parks in a row. The sixth is refused as too many,
        // so it is stored locally and comes back with a notice.
        repeat(3) { share() }
        val tooMany = share()
        assertFalse(tooMany.saved.isShared())
        assertEquals("Has registrado muchos aparcamientos seguidos: este se guarda solo en tu móvil.", tooMany.message)
        // With the server unreachable the spot is still saved on the phone.
        t.server.stop()
        val offline = share()
        assertEquals(offline.saved, dao.getOwnSpot())
        assertEquals("Sin conexión: este hueco se guarda solo en tu móvil.", offline.message)
    }

    @Test
    fun shareSpotWithoutConfigurationSavesLocally() = runBlocking {
        // With no server URL set, the manager saves locally and returns no message, unlike the
        // offline case, which returns a notice.
        System.clearProperty("hueco.supabase.url")
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val local = app.syncManager.shareSpot(1.0, 2.0, 5f, null)
        assertNull(local.message)
        assertEquals(local.saved, app.repository.dao.getOwnSpot())
        assertFalse(local.saved.isShared())
    }

    @Test
    fun leaveIsSentOrKeptPendingUntilFlushed() = runBlocking {
        t.signIn("ana@example.com")
        val first = share().saved
        // sendLeave returns the session it closed. Afterwards getOwnSpot finds no open session,
        // and the shared spot counts one release.
        assertEquals(first, sync.sendLeave())
        assertNull(dao.getOwnSpot())
        assertEquals(1, sharedSpot().releases)

        val second = share().saved
        // With the server unreachable, the leave is still closed locally and marked in
        // pending_remote_leave. flushPendingLeave sends it once the server is back, which clears
        // the flag and raises releases to 2.
        System.setProperty("hueco.supabase.url", "http://127.0.0.1:1")
        assertEquals(second, sync.sendLeave())
        assertTrue(t.app.prefs.getBoolean("pending_remote_leave", false))
        System.setProperty("hueco.supabase.url", t.server.url)
        sync.flushPendingLeave()
        assertFalse(t.app.prefs.getBoolean("pending_remote_leave", false))
        assertEquals(2, sharedSpot().releases)
    }

    @Test
    fun askAnswerAndRefresh() = runBlocking {
        t.signIn("ana@example.com")
        share()
        val spot = sharedSpot()
        // The sharer may not ask about their own spot. After restoreSession leaves them signed
        // out, asking requires signing in with Google.
        assertEquals("Es tu propio coche.", rejection { sync.askForSpot(spot) })
        t.app.authRepository.restoreSession()
        assertEquals("Entra con Google para preguntar.", rejection { sync.askForSpot(spot) })

        t.signIn("bea@example.com")
        val ask = sync.askForSpot(spot)
        assertEquals(spot.id, ask.spotId)
        assertNull(ask.answer)
        // Three asks in a row are accepted, and the fourth is refused.
        repeat(2) { sync.askForSpot(spot) }
        assertEquals("Ya se ha preguntado mucho. Espera unos minutos.", rejection { sync.askForSpot(spot) })

        t.switchTo("ana@example.com")
        val own = dao.getOwnSpot()!!
        // For the owner's open session, lookupSpotOwner lists the three asks with the first one
        // made at the front. Answering through parkSpot clears the list.
        assertEquals(ask.id, sync.lookupSpotOwner(own).first())
        assertEquals(3, sync.lookupSpotOwner(own).size)
        sync.parkSpot(own, AskAnswer.YES)
        assertEquals(emptyList<String>(), sync.lookupSpotOwner(own))
        sync.sendLeave()

        // Once the owner has left, bea's refreshSpot sees the YES answer, and new asks are refused
        // because no app user is parked there.
        t.switchTo("bea@example.com")
        assertEquals(AskAnswer.YES, sync.refreshSpot(ask).answer)
        assertEquals("Ya no hay nadie de Hueco aparcado aquí.", rejection { sync.askForSpot(spot) })
        t.server.stop()
        assertEquals("Sin conexión. Inténtalo en un momento.", rejection { sync.askForSpot(spot) })
    }

    @Test
    fun pushIsRegisteredWeeklyAndUnregistered() = runBlocking {
        assertFalse(sync.registerPush())
        val id = t.signIn("ana@example.com")
        assertTrue(sync.registerPush())
        assertEquals(setOf("push-1"), t.server.pushTokens(id))
        val day = 24 * 60 * 60 * 1000L
        val at = t.app.prefs.getLong("push_registered_at", 0) - 3 * day
        t.app.prefs.edit().putLong("push_registered_at", at).apply()
        assertTrue(sync.registerPush())
        assertEquals(at, t.app.prefs.getLong("push_registered_at", 0))
        t.app.prefs.edit().putLong("push_registered_at", at - 5 * day).apply()
        assertTrue(sync.registerPush())
        assertTrue(t.app.prefs.getLong("push_registered_at", 0) > at)

        sync.unregisterPush()
        assertEquals(emptySet<String>(), t.server.pushTokens(id))
        assertNull(t.app.prefs.getString("push_registration", null))
    }

    @Test
    fun nearbySyncReplacesCompleteBoxesAndThenReadsChanges() = runBlocking {
        t.signIn("ana@example.com")
        share()
        val remoteId = sharedSpot().remoteId
        // Task 20 runs before two server spots are stored. gone lies 0.001° north, inside the
        // synced box, and far lies a whole degree north, outside it. The first sync reads a
        // complete box, so gone is dropped because the server did not send it. far survives, and
        // the shared spot is stored again after it.
        TaskDispatcher(20).apply(t.app.repository.database.connection)
        t.app.repository.storeSpots(listOf(remoteSpot("gone", here.lat + 0.001), remoteSpot("far", here.lat + 1)))
        sync.syncNearbySpots(here)
        assertEquals(listOf("far", remoteId), t.spots().map { it.remoteId })

        // reportSpot sends a street for the shared spot. The second sync, 0.005° north, then
        // stores that street locally, and the re-added gone row stays.
        sync.reportSpot(t.spots().last(), "Calle Mayor")
        t.app.repository.storeSpots(listOf(remoteSpot("gone", here.lat + 0.001)))
        // Within 15 minutes and 1.2 km only changes are read, so nothing is dropped.
        sync.syncNearbySpots(GeoPoint(here.lat + 0.005, here.lng))
        assertEquals(listOf("far", remoteId, "gone"), t.spots().map { it.remoteId })
        assertEquals("Calle Mayor", t.spots()[1].street)
    }

    @Test
    fun databaseTasksReadAndClearTheAppsTables() {
        val repo = t.app.repository
        val connection = repo.database.connection
        // confirmLeave closes the older session. The sleep keeps the two parkedAt values apart, so
        // ordering by time is well defined.
        val older = repo.parkLocally(1.0, 2.0, 5f, null)
        dao.confirmLeave()
        Thread.sleep(5)
        val open = repo.parkLocally(3.0, 4.0, 5f, 60)
        // Tasks 24 and 26 both return the open session, and 22 lists sessions oldest first while
        // 25 lists them newest first. 23 returns the spots rows, whose ids match the two sessions'
        // spotIds.
        assertEquals(open, TaskDispatcher(24).apply(connection))
        assertEquals(open, TaskDispatcher(26).apply(connection))
        val sessions = TaskDispatcher(22).apply(connection) as List<SharedSpot>
        assertEquals(listOf(older.id, open.id), sessions.map { it.id })
        assertTrue(sessions[0].leftAt != null)
        assertEquals(sessions.reversed(), TaskDispatcher(25).apply(connection))
        assertEquals(setOf(older.spotId, open.spotId), (TaskDispatcher(23).apply(connection) as List<SpotQuery>).map { it.id }.toSet())
        assertEquals(listOf(older.spotId, open.spotId), t.spots().map { it.id })
        // After tasks 19 and 20, no session is open and the spots table is empty.
        TaskDispatcher(19).apply(connection)
        TaskDispatcher(20).apply(connection)
        assertNull(dao.getOwnSpot())
        assertEquals(emptyList<SpotQuery>(), t.spots())
    }
}
