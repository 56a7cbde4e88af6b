/*
 * Told of the status events of one API client.
 */
package unnamed;

public interface ClientCallbacks {
    void onEvent(StatusEvent event);
}
