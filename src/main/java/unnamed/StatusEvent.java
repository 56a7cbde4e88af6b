/*
 * A status event passed from a SettingsBuilder to its client's callbacks.
 */
package unnamed;

public final class StatusEvent {
}
