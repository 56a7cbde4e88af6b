/*
 * A status change reported to an API client.
 */
package unnamed;

public class StatusEvent {
}
