/*
 * Hands a status event to its owner when the handler runs it.
 */
package unnamed;

public final class EventTask implements Runnable {
    public final Object owner;
    public final StatusEvent event;
    public final byte kind;
    public final boolean urgent;

    public EventTask(Object owner, StatusEvent event, byte kind, boolean urgent) {
        this.owner = owner;
        this.event = event;
        this.kind = kind;
        this.urgent = urgent;
    }

    @Override
    public void run() {
        ((SettingsBuilder) this.owner).deliverEvent(this.event);
    }
}
