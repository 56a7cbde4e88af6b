/*
 * A candidate offered to a filter.
 */
package unnamed;

public interface Candidate {
}
