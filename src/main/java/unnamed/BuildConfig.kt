/*
 * The values a build sets for the Supabase project. Here they are read from system properties
 * (hueco.supabase.url, hueco.supabase.key) each time, so runs and tests point the app at this
 * machine; blank means "not configured".
 */
package unnamed

object BuildConfig {
    val SUPABASE_URL: String get() = System.getProperty("hueco.supabase.url", "")
    val SUPABASE_KEY: String get() = System.getProperty("hueco.supabase.key", "")
}
