/*
 * Names one API client.
 */
package unnamed;

public final class ApiKey {
}
