/*
 * A client's callbacks, registered in an ApiManager under the client's key.
 */
package unnamed;

public interface ClientCallbacks {
    void onEvent(StatusEvent event);
}
