/*
 * Stand-in for the device's push service, which is not rebuilt here: the push token comes from the
 * setting hueco.push.token (a system property), and is null while none is set.
 */
package unnamed

object PushTokenSource {
    fun currentToken(): String? = System.getProperty("hueco.push.token")?.takeIf { it.isNotBlank() }
}
