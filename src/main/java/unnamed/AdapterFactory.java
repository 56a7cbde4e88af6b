/*
 * An adapter factory as SettingsBuilder.registerAdapter takes it and Settings lists it.
 */
package unnamed;

public interface AdapterFactory {
}
