/*
 * Something that takes status events.
 */
package unnamed;

public interface Registrable {
    void postEvent(StatusEvent event);
}
