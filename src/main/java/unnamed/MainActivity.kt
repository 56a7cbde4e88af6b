/*
 * The app's start: creates the real auth, remote, local-store and sync classes and holds them, so
 * the app's screens reach them from the activity.
 */
package unnamed

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle

class MainActivity : Activity() {
    lateinit var authRepository: AuthRepository
    lateinit var spotApi: SpotApi
    lateinit var repository: SpotRepository
    lateinit var prefs: SharedPreferences
    lateinit var syncManager: HuecoSyncManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        authRepository = AuthRepository(this)
        spotApi = SpotApi()
        repository = SpotRepository(this)
        prefs = getSharedPreferences("hueco", MODE_PRIVATE)
        syncManager = HuecoSyncManager(repository, authRepository, spotApi, prefs, AuthClient())
    }
}
