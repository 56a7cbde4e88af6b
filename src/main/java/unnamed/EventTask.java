/*
 * Queued on an ApiManager's handler by SettingsBuilder.postEvent. When the handler runs it, it
 * hands the event to its owner, a SettingsBuilder, through deliverEvent. kind and flag are kept as
 * the poster gives them.
 */
package unnamed;

public final class EventTask implements Runnable {
    public final Object owner;
    public final StatusEvent event;
    public final byte kind;
    public final boolean flag;

    public EventTask(Object owner, StatusEvent event, byte kind, boolean flag) {
        this.owner = owner;
        this.event = event;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void run() {
        ((SettingsBuilder) this.owner).deliverEvent(this.event);
    }
}
