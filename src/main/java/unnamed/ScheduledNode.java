/*
 * A node that a UI pass can schedule.
 */
package unnamed;

public interface ScheduledNode {
}
