/*
 * Something status events can be posted to.
 */
package unnamed;

public interface Registrable {
    void postEvent(StatusEvent event);
}
